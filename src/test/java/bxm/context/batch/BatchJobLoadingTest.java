/*
 * Each test sets the batch system properties it needs, copies job XML files from the test
 * resources into a temporary folder, either as a deployed directory or as a .par zip archive, and
 * starts a TestApplication whose deployed target points there. The assertions then check which job
 * and infrastructure beans the started context holds. The batch container property is set before
 * every test, and close clears all four properties and destroys the context, so no test sees
 * another test's settings.
 */
package bxm.context.batch;

import static org.junit.Assert.*;

import bxm.batch.core.launch.support.SyncJobLauncher;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.container.ApplicationContainerLoader;
import bxm.context.SpringLightweightApplicationContext;
import bxm.context.TestApplication;
import bxm.context.XmlApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.util.FileCopyUtils;

/**
 * An application loaded by a batch container gets its job files and the batch
 * infrastructure beans. Job files are daily.xml (bean dailyJob), predaily.xml (predailyJob),
 * monthly.xml (monthlyJob, a util:list) and a malformed broken.xml.
 */
public class BatchJobLoadingTest {

	/**
	 * System properties are shared by the whole JVM, so close clears each of these to keep a
	 * test's settings from reaching the next test.
	 */
	private static final String[] PROPERTIES = { ApplicationContainerLoader.CONTAINER_FOR_BATCH,
			ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, ApplicationContainerLoader.PREFERENTIAL_JOBS_PATH,
			"bxm.batch.use.extension.bean" };

	/**
	 * A fresh root for each test lets deploy create the same "batch" name every time; newFolder
	 * would fail if the folder already existed.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SpringLightweightApplicationContext ctx;

	@Before
	public void batchContainer() {
		System.setProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH, "true");
	}

	@After
	public void close() {
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
		// ctx is still null when start threw before the context was assigned.
		if (ctx != null) {
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void loadsTheNamedJobOfADeployedDirectory() throws Exception {
		System.setProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, "daily");
		// monthly.xml is deployed too, so only the identifier keeps monthlyJob out.
		start(deploy(false, "daily", "monthly"));
		assertTrue(ctx.containsBean("dailyJob"));
		assertFalse(ctx.containsBean("monthlyJob"));
	}

	@Test
	public void loadsTheNamedJobOfAParArchive() throws Exception {
		System.setProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, "daily");
		// predaily.xml also ends in "daily", so the assertion below shows that a name merely
		// ending in the identifier is not loaded.
		start(deploy(true, "predaily", "daily", "monthly"));
		assertTrue(ctx.containsBean("dailyJob"));
		assertFalse(ctx.containsBean("predailyJob"));
	}

	@Test
	public void loadsEveryJobWhenNoneIsNamed() throws Exception {
		// With no identifier property set, every file under META-INF/jobs is loaded.
		start(deploy(true, "daily", "monthly"));
		assertTrue(ctx.containsBean("dailyJob"));
		assertTrue(ctx.containsBean("monthlyJob"));
	}

	@Test
	public void registersTheBatchInfrastructureBeans() throws Exception {
		TestApplication app = start(deploy(false, "daily"));
		JobRepositoryFactory repository = ctx.getBean("jobRepository", JobRepositoryFactory.class);
		// The repository gets the H2 data source that TestApplication hands over as the container
		// data source.
		assertSame(app.containerDataSource, repository.getDataSource());
		assertSame(repository, ctx.getBean("jobLauncher", SyncJobLauncher.class).getJobRepository());
		assertNotNull(ctx.getBean("jobExplorer"));
		assertNotNull(ctx.getBean("jobRegistry"));
		// Without the extension property, the extension template beans such as IWDelimited are not
		// defined.
		assertFalse(ctx.containsBeanDefinition("IWDelimited"));
	}

	@Test
	public void extensionTemplatesGetTheirLineAggregator() throws Exception {
		System.setProperty("bxm.batch.use.extension.bean", "true");
		start(deploy(false, "daily"));
		BeanDefinition writer = ctx.getBeanFactory().getBeanDefinition("IWDelimited");
		assertTrue(writer.isAbstract());
		// The lineAggregator value is an inner bean definition rather than a reference, hence the
		// cast to BeanDefinition.
		BeanDefinition aggregator = (BeanDefinition) writer.getPropertyValues().getPropertyValue("lineAggregator")
				.getValue();
		assertEquals("bxm.batch.item.file.transform.LineOmmAggregator", aggregator.getBeanClassName());
	}

	@Test
	public void missingPreferentialJobsPathFallsBackToTheDeployedTarget() throws Exception {
		System.setProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, "daily");
		// This folder is never created, and loading still picks the named job out of the deployed
		// target.
		System.setProperty(ApplicationContainerLoader.PREFERENTIAL_JOBS_PATH, new File(tmp.getRoot(), "none").getPath());
		start(deploy(false, "daily", "monthly"));
		assertTrue(ctx.containsBean("dailyJob"));
		assertFalse(ctx.containsBean("monthlyJob"));
	}

	@Test
	public void brokenJobFileIsSkippedWithAWarningWhenNoneIsNamed() throws Exception {
		final List<String> warnings = new ArrayList<String>();
		// Records each event on the XmlApplicationContext logger as "LEVEL message", which is the
		// form the assertions search for.
		AppenderSkeleton collector = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				warnings.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(XmlApplicationContext.class);
		logger.addAppender(collector);
		try {
			start(deploy(false, "broken", "daily", "monthly"));
		}
		finally {
			// Removing the appender in finally keeps it off the shared log4j logger even when
			// start throws.
			logger.removeAppender(collector);
		}
		assertTrue(ctx.containsBean("dailyJob"));
		assertTrue(ctx.containsBean("monthlyJob"));
		// broken.xml is malformed, so its bean is never defined, while the other two files still
		// load.
		assertFalse(ctx.containsBeanDefinition("brokenJob"));
		assertTrue(warnings.toString(), warnings.toString().contains("WARN loadBeanDefinitions for [batch]"));
		assertTrue(warnings.toString(), warnings.toString().contains("broken.xml"));
	}

	/** A deployed directory, or a .par archive, holding META-INF/jobs/<job>.xml for each job. */
	private File deploy(boolean par, String... jobs) throws Exception {
		// A .par archive is only a path here, and FileOutputStream creates it; a directory is
		// created right away by newFolder.
		File target = par ? new File(tmp.getRoot(), "batch.par") : tmp.newFolder("batch");
		ZipOutputStream zip = par ? new ZipOutputStream(new FileOutputStream(target)) : null;
		if (par) {
			// directory entries, as archiving tools write them
			zip.putNextEntry(new ZipEntry("META-INF/"));
			// putNextEntry closes the entry before it, so these two directory entries stay empty.
			zip.putNextEntry(new ZipEntry("META-INF/jobs/"));
		}
		for (String job : jobs) {
			String entry = "META-INF/jobs/" + job + ".xml";
			// The relative name resolves against this class's package, where the job XML files
			// sit.
			InputStream in = getClass().getResourceAsStream(job + ".xml");
			// For an archive, every job is written into the one zip stream, into the entry just
			// opened.
			OutputStream out = zip;
			if (par) {
				zip.putNextEntry(new ZipEntry(entry));
			}
			else {
				File file = new File(target, entry);
				// Creates META-INF/jobs under the target before the first file is written.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
			}
			out.write(FileCopyUtils.copyToByteArray(in));
			// Only the per-file stream is closed here; closing the zip would end the archive after
			// the first job.
			if (!par) {
				out.close();
			}
		}
		if (par) {
			// Closing the zip writes its central directory, without which the archive could not be
			// read.
			zip.close();
		}
		return target;
	}

	private TestApplication start(final File deployedTarget) throws Exception {
		// The override makes the container read the jobs from the temporary target, while class
		// loading still runs over the test classes.
		TestApplication app = new TestApplication("batch") {
			@Override
			public File getDeployedTarget() {
				return deployedTarget;
			}
		};
		// There is no config location and there are no candidates, so every bean comes from the
		// batch loading.
		ctx = app.start(null);
		return app;
	}
}
