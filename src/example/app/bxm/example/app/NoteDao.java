package bxm.example.app;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import bxm.container.annotation.BxmDataAccess;

/**
 * The DAO of the table NOTE on the application's data source "notes"; its statements are in
 * NoteDao.xml beside it.
 */
@BxmDataAccess(datasource = "notes", mapper = "classpath:bxm/example/app/NoteDao.xml")
public interface NoteDao {

	int insert(Note note);

	int rename(@Param("id") int id, @Param("text") String text);

	List<Note> selectAll();
}
