import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Cooccur as a user does, through main. The help path calls System.exit and -n sets a static
 * flag for the rest of the JVM, so those two run in a child JVM.
 */
public class CooccurTest {
	/**
	 * Gives each test a fresh directory, so run can reuse the name out.tsv and the child's
	 * relative paths land inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsSharedPropertiesOfUpperCasedSortedEntities() throws Exception {
		// The repeated alice p1 counts once, so ALICE has p1, p2, p3 with diagonal 3; BOB has p1,
		// p2 and CAROL p2, p3, giving ALICE with BOB 2 and BOB with CAROL 1.
		String[] out = run(List.of("-t", "2"), "carol\tp2", "alice\tp1", "Bob\tp1", "ALICE\tp2", "bob\tp2", "carol\tp3",
				"alice\tp3", "alice\tp1");
		assertArrayEquals(new String[] { "\tALICE\tBOB\tCAROL", "ALICE\t3\t2\t2", "BOB\t2\t2\t1", "CAROL\t2\t1\t2" },
				out);
	}

	@Test
	public void readsChosenColumnsOfCommaSeparatedInput() throws Exception {
		// Entity is column 2 and property column 0, so DAVE has x1, x2 and ERIN only x1, giving 2,
		// 1 and 1.
		String[] out = run(List.of("-s", "c", "-e", "2", "-p", "0"), "x1,foo,dave", "x1,bar,erin", "x2,bar,dave");
		assertArrayEquals(new String[] { "\tDAVE\tERIN", "DAVE\t2\t1", "ERIN\t1\t1" }, out);
	}

	@Test
	public void linesWithAnEmptyFieldOrTooFewColumnsAddNothing() throws Exception {
		// dave has no second column, the tab-led line has an empty entity and eve an empty
		// property, so no DAVE or EVE row appears.
		String[] out = run(List.of(), "alice\tp1", "Bob\tp1", "ALICE\tp2", "bob\tp2", "carol\tp3", "dave", "\tp4", "eve\t");
		assertArrayEquals(new String[] { "\tALICE\tBOB\tCAROL", "ALICE\t2\t2\t0", "BOB\t2\t2\t0", "CAROL\t0\t0\t1" },
				out);
	}

	@Test
	public void severalWorkerBlocksGiveTheDirectCounts() throws Exception {
		Random random = new Random(7);
		List<HashSet<Integer>> props = new ArrayList<HashSet<Integer>>();
		List<String> lines = new ArrayList<String>();
		// Draws may repeat within an entity, so each set holds at most five distinct properties
		// and the expected count is the intersection size.
		for (int e = 0; e < 250; e++) {
			props.add(new HashSet<Integer>());
			for (int k = 0; k < 5; k++) {
				int p = random.nextInt(30);
				props.get(e).add(p);
				// Zero-padded names make the sorted row order match e, so row i + 1 is checked
				// against props.get(i).
				lines.add(String.format("E%03d\tp%d", e, p));
			}
		}
		String[] out = run(List.of("-t", "3"), lines.toArray(new String[0]));
		assertEquals(251, out.length);
		for (int i = 0; i < 250; i++) {
			String[] row = out[i + 1].split("\t");
			assertEquals(String.format("E%03d", i), row[0]);
			for (int j = 0; j < 250; j++) {
				HashSet<Integer> shared = new HashSet<Integer>(props.get(i));
				shared.retainAll(props.get(j));
				assertEquals(String.valueOf(shared.size()), row[j + 1]);
			}
		}
	}

	@Test
	public void normalizesByEveryLineRead() throws Exception {
		File in = write("a\tp1", "b\tp1", "a\tp2", "b\tp3", "c");
		// The values fit count times N over the product of both property counts: 1*5/(2*2) = 1.25
		// off the diagonal and 2*5/(2*2) = 2.50 on it.
		File out = new File(tmp.getRoot(), "norm.tsv");
		// the line "c" adds no entity, so the matrix is 2 by 2
		assertTrue(runChild("-n", "-f", in.getPath(), "-o", out.getPath()).contains("matrix (2 by 2)"));
		// N = 5 lines; a and b each have 2 properties and share 1
		assertEquals(List.of("\tA\tB", "A\t2.50000\t1.25000", "B\t1.25000\t2.50000"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void helpExitsZero() throws Exception {
		// Both messages come with exit status 0, which runChild asserts.
		assertTrue(runChild("--help").contains("-f is a file containing columns"));
		assertTrue(runChild("-o", "x.tsv").contains("Input file not specified"));
	}

	private File write(String... lines) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), List.of(lines));
		return in;
	}

	/** Runs main with the options on a file of the lines; returns the output file's lines. */
	private String[] run(List<String> options, String... lines) throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		List<String> args = new ArrayList<String>(options);
		args.addAll(List.of("-f", write(lines).getPath(), "-o", out.getPath()));
		// main writes the matrix to the -o file, read back one string per line.
		Cooccur.main(args.toArray(new String[0]));
		return Files.readAllLines(out.toPath()).toArray(new String[0]);
	}

	private String runChild(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Cooccur"));
		cmd.addAll(List.of(args));
		// Uses the test's own java binary and class path; stderr is merged so messages on either
		// stream are captured.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return output;
	}
}
