package bxm.example.app;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

import bxm.container.annotation.BxmBean;

/**
 * Uses the DAO: writes two notes, renames one and reads them back.
 */
@BxmBean(name = "noteBook")
public class NoteBook implements Callable<List<Note>> {

	@Autowired
	private NoteDao noteDao;

	public List<Note> call() {
		noteDao.insert(new Note(1, "first note"));
		noteDao.insert(new Note(2, "second note"));
		noteDao.rename(2, "second note, renamed");
		return noteDao.selectAll();
	}

	@Override
	public String toString() {
		return "NoteBook";
	}
}
