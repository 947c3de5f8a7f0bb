/*
 * Exercises TransactionQueryRunner against the in-memory H2 datasource that LoadDBServletTest
 * configures. It covers explicit commit and rollback, batched inserts, counting queries and
 * mapping rows onto beans. Each test starts a fresh Spring context and servlet, then builds the
 * runner from the datasource's configuration rather than from a pooled DataSource. tearDown closes
 * the runner's connection before the context.
 */
package com.gw.peldeza.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.peldeza.cl.dbcp.DatasourceConfiguration;
import com.peldeza.cl.dbcp.LoadDBServletTest;
import com.peldeza.cl.dbcp.PeldezaDataSourceManager;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Runs in dbConnectionDeprecatedMode: LoadDBServlet keeps only the configurations, and the runner connects itself. */
public class TransactionQueryRunnerTest {

    /**
     * Bean filled by the runner's row mapping: its properties carry the course table's column
     * names, and the TIMESTAMP columns arrive as Calendar values.
     */
    public static class Course {
        private String name;
        private Calendar startDate;
        private Calendar endDate;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Calendar getStartDate() { return startDate; }
        public void setStartDate(Calendar startDate) { this.startDate = startDate; }
        public Calendar getEndDate() { return endDate; }
        public void setEndDate(Calendar endDate) { this.endDate = endDate; }
    }

    /**
     * Wrapper for queryBeanSequence, which builds one per row and stores that row's mapped Course
     * through the property named in the call.
     */
    public static class CourseSequence {
        private Course course;

        public Course getCourse() { return course; }
        public void setCourse(Course course) { this.course = course; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnnotationConfigApplicationContext context;

    private TransactionQueryRunner runner;

    @Before
    public void setUp() throws Exception {
        // The context has to exist before start, because the loader named in the servlet's init
        // parameters is a bean of this context; true selects the deprecated mode.
        context = LoadDBServletTest.startContext();
        LoadDBServletTest.start(folder.getRoot(), true);

        // In deprecated mode no pool is built, so the name yields only a configuration and no
        // DataSource.
        assertNull(PeldezaDataSourceManager.getInstance().getDatasourceByName("h2"));
        DatasourceConfiguration configuration = PeldezaDataSourceManager.getInstance().getDatasourceConfigurationByName("h2");
        runner = new TransactionQueryRunner(configuration);
        // The H2 URL keeps the database alive for the whole JVM, so rows from earlier tests
        // remain; deleting and committing here gives each test an empty table.
        runner.update("CREATE TABLE IF NOT EXISTS course (name VARCHAR(20), startDate TIMESTAMP, endDate TIMESTAMP)");
        runner.update("DELETE FROM course");
        runner.commit();
    }

    @After
    public void tearDown() throws Exception {
        runner.closeConnection();
        context.close();
    }

    @Test
    public void testUpdateBatchCommitAndRollback() throws Exception {
        // update returns the affected row count and takes parameters either as an array or as
        // varargs, as the next insert shows.
        assertEquals(1, runner.update("INSERT INTO course (name) VALUES (?)", new Object[] { "kept" }));
        runner.commit();
        runner.update("INSERT INTO course (name) VALUES (?)", "dropped");
        // The rollback discards only the uncommitted second insert, so queryCount, which counts
        // the rows returned, sees one row.
        runner.rollback();
        assertEquals(1, runner.queryCount("SELECT name FROM course"));

        // One inner array per execution; the result holds one update count per parameter row.
        int[] counts = runner.batch("INSERT INTO course (name) VALUES (?)", new Object[][] { { "b1" }, { "b2" } });
        assertArrayEquals(new int[] { 1, 1 }, counts);
        runner.commit();
        assertEquals(2, runner.queryCount("SELECT name FROM course WHERE name LIKE ?", "b%"));
    }

    @Test
    public void testQueryBeansMapTimestampsToCalendars() throws Exception {
        // These rows are left uncommitted; the same runner's connection still sees them in the
        // queries below.
        runner.update("INSERT INTO course VALUES ('java', TIMESTAMP '2026-01-02 03:04:05', NULL)");
        runner.update("INSERT INTO course VALUES ('sql', TIMESTAMP '2026-02-01 00:00:00', NULL)");

        Course course = runner.queryBean(Course.class, "SELECT * FROM course WHERE name = ?", "java");
        assertEquals(2026, course.getStartDate().get(Calendar.YEAR));
        assertEquals(3, course.getStartDate().get(Calendar.HOUR_OF_DAY));
        // A NULL column leaves the Calendar property null rather than raising an error.
        assertNull(course.getEndDate());

        List<Course> courses = runner.queryBeanList(Course.class, "SELECT * FROM course ORDER BY name");
        assertEquals("sql", courses.get(1).getName());

        // Course.class maps each row, CourseSequence.class is the wrapper created per row, and
        // "course" is the wrapper property that receives the mapped Course.
        List<CourseSequence> sequence = runner.queryBeanSequence(Course.class, CourseSequence.class, "course",
                "SELECT * FROM course ORDER BY name");
        assertEquals(2, sequence.size());
        assertNotNull(sequence.get(1).getCourse().getStartDate());
        assertEquals("sql", sequence.get(1).getCourse().getName());
    }
}
