import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Cooccur {
	public HashMap<String, HashSet<Integer>> rifcount = new HashMap<String, HashSet<Integer>>();
	private int[][] coo = new int[0][0];
	private HashMap<String, Integer> dictionary = new HashMap<String, Integer>();
	private HashMap<Integer, String> revDictionary = new HashMap<Integer, String>();
	private int stepSize = 100;
	private AtomicInteger counter = new AtomicInteger();
	private String riffile = "";
	private String outfile = "co-occurence-matrix.tsv";
	private int entityColumn = 0;
	private int propertyColumn = 1;
	private String sep = "\t";
	private int threadCount = 2;
	/**
	 * Static because main sets it before the instance exists.
	 */
	private static boolean normalization = false;
	private double inputLength = 0;

	/**
	 * Cooccurrence calculator This outputs a co-occurence matrix. -f is a
	 * file containing columns with entities and properties. The separator is
	 * specified by -s Co-occurrence of entities is calculated for the properties they
	 * share -o output file (default: co-occurence-matrix.tsv) -e column number of
	 * the entity for file specified in -f. Fist column is indexed by 0. (default:
	 * 0) -p column number of the property for the file specified in -f. Fist column
	 * is indexed by 0. (default: 1) -s separator [t=tab, c=comma](default: t) -t
	 * thread count (default: 2) -n normalize the counts assuming independence
	 * (default: no normalization)
	 */
	public static void main(String[] args) {
		String riffile = "";
		String outfile = "co-occurence-matrix.tsv";
		int entityColumn = 0;
		int propertyColumn = 1;
		int threadCount = 2;
		String sep = "\t";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f")) {
				riffile = args[i + 1];
			} else if (args[i].equals("-o")) {
				outfile = args[i + 1];
			} else if (args[i].equals("-e")) {
				entityColumn = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-p")) {
				propertyColumn = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-t")) {
				threadCount = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-s")) {
				if (args[i + 1].equals("t")) {
					sep = "\t";
				} else if (args[i + 1].equals("c")) {
					sep = ",";
				}
			} else if (args[i].equals("-n")) {
				normalization = true;
			}
			// Checked outside the chain above, so --help works at any position.
			if (args[i].equals("--help")) {
				printHelp();
				System.exit(0);
			}
		}

		if (riffile.equals("")) {
			printHelp();
			System.exit(0);
		}
		System.out.println("Start building co-occurrence network...");
		long time = System.currentTimeMillis();
		Cooccur c = new Cooccur(riffile, outfile, entityColumn, propertyColumn, sep, threadCount);
		System.out.println("Read file...");
		c.readRif();
		System.out.println("Completed");
		System.out.println("Start co-occurrence scan...");
		c.printCo();
		System.out.println("Completed\nRun time: " + (System.currentTimeMillis() - time) / 1000 + "sec");

	}

	/**
	 * Prints the help message
	 */
	public static void printHelp() {
		System.out.println("Input file not specified");
		System.out.println("Co-occurrence calculator\n" + "This outputs a co-occurence matrix.");
		System.out.println("-f is a file containing columns with entities "
				+ "and properties. The separator is specified by -s " + "Co-occurrence of entities is "
				+ "calculated for the properties they share");
		System.out.println("-o output file (default: co-occurence-matrix.tsv)");
		System.out.println("-e column number of the entity for file "
				+ "specified in -f. Fist column is indexed by 0. (default: 0)");
		System.out.println("-p column number of the property for the file "
				+ "specified in -f. Fist column is indexed by 0. (default: 1)");
		System.out.println("-s separator [t=tab, c=comma](default: t)");
		System.out.println("-t thread count (default: 2)");
		System.out.println("-n normalize the counts assuming independence " + "(default: no normalization)");
		System.out.println("");
	}

	/**
	 * Constructor of Cooccurrence calculator
	 * 
	 * @param _riffile
	 *            Input file
	 * @param _outfile
	 *            Output file
	 * @param _entityColumn
	 *            entity column of the input
	 * @param _propertyColumn
	 *            property column of the input
	 * @param _sep
	 *            separator
	 * @param _threadCount
	 *            thread count
	 */
	public Cooccur(String _riffile, String _outfile, int _entityColumn, int _propertyColumn, String _sep,
			int _threadCount) {
		riffile = _riffile;
		outfile = _outfile;
		entityColumn = _entityColumn;
		propertyColumn = _propertyColumn;
		sep = _sep;
		threadCount = _threadCount;

	}

	/**
	 * Read input file
	 */
	public void readRif() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(riffile)));
			HashSet<String> en = new HashSet<String>();
			String line = "";

			// Count the entity size
			while ((line = br.readLine()) != null) {
				// split treats sep as a regular expression. Tab and comma carry no special meaning
				// there.
				String[] parts = line.split(sep);
				// Only lines that the second pass keeps, so the matrix matches the entity list.
				if (parts.length > Math.max(entityColumn, propertyColumn) && !parts[entityColumn].equals("")
						&& !parts[propertyColumn].equals("")) {
					// Entities are upper-cased so names match case-insensitively. Properties are
					// kept as written.
					en.add(parts[entityColumn].toUpperCase());
				}
			}
			br.close();

			System.out.println("Initialize co-occurrence matrix (" + en.size() + " by " + en.size() + ")");
			// initialize the co-occurrence matrix
			coo = new int[en.size()][en.size()];

			br = new BufferedReader(new FileReader(new File(riffile)));
			line = "";
			while ((line = br.readLine()) != null) {
				// Counts every line read, including lines skipped for too few columns or empty
				// fields. This total is the N used by normalization.
				inputLength++;
				String[] sp = line.split(sep);
				if (sp.length > Math.max(entityColumn, propertyColumn)) {
					String entity = sp[entityColumn].toUpperCase();
					String property = sp[propertyColumn];

					// add the property to the dictionary
					if (!dictionary.containsKey(property)) {
						// Indices are assigned consecutively from 0, and revDictionary mirrors
						// them. Properties are registered before the empty check, so the
						// dictionary can hold entries no entity uses.
						dictionary.put(property, dictionary.size());
						revDictionary.put(revDictionary.size(), property);
					}

					if (entity.equals("") || property.equals("")) {
						continue;
					}
					if (rifcount.containsKey(entity)) {
						rifcount.get(entity).add(dictionary.get(property));
					} else {
						HashSet<Integer> temp = new HashSet<Integer>();
						temp.add(dictionary.get(property));
						rifcount.put(entity, temp);
					}
				}
			}
			br.close();
		} catch (Exception e) {
			// Stop here, so no empty matrix is written as if the input had been read.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Write the co-occurence matrix
	 */
	public void printCo() {
		// sort all the entity names
		String[] entities = rifcount.keySet().toArray(new String[0]);
		Arrays.sort(entities);
		System.out.println("Running " + threadCount + " threads...");
		overlapThread();
		System.out.println("Writing result to " + outfile + "...");
		try {
			// write the entity names at the top of matrix
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(outfile)));
			// The output is always tab-separated, whatever sep was used for input.
			String geneStr = String.join("\t", entities);
			bw.write("\t" + geneStr + "\n");

			// write the co-occurrence scores
			for (int i = 0; i < entities.length; i++) {
				StringJoiner sj = new StringJoiner("\t");
				for (int j = 0; j < coo[i].length; j++) {
					if (normalization) {
						// inputLength is a double, so this is floating division. Example:
						// coo[i][j]=2, 1000 lines, diagonals 10 and 20 gives 2*1000/200 =
						// 10.00000. Every rifcount entity has at least one property, so its
						// diagonal is at least 1.
						sj.add(String.format("%.5f", (coo[i][j] * inputLength) / (coo[i][i] * coo[j][j])));
					} else {
						sj.add(String.valueOf(coo[i][j]));
					}
				}
				String cocount = sj.toString();
				bw.write(entities[i] + "\t" + cocount + "\n");
			}
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Perform the co-occurrence scan
	 */
	private void overlapThread() {
		// sort entity names
		String[] entities = rifcount.keySet().toArray(new String[0]);
		// Sorted the same way as in printCo, so row i of coo matches entities[i] in the output
		// header.
		Arrays.sort(entities);
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		int steps = entities.length / stepSize;
		// The <= adds a final partial block. When the count is an exact multiple of stepSize, that
		// block covers an empty range.
		for (int i = 0; i <= steps; i++) {
			Runnable worker = new CoThread(i, stepSize, entities);
			executor.execute(worker);
		}
		// shutdown lets the queued blocks finish. The loop below spins until they all have, and
		// printCo reads coo only after that.
		executor.shutdown();
		// Wait until all threads are finished
		while (!executor.isTerminated()) {
		}
		System.out.println("Finished all threads");
	}

	/**
	 * helper class for running multithread
	 */
	private class CoThread implements Runnable {
		int block = 0;
		int stepSize = 0;
		String[] entities = null;

		public CoThread(int _block, int _stepSize, String[] _entities) {
			entities = _entities;
			block = _block;
			stepSize = _stepSize;
		}

		@Override
		public void run() {
			// Sized by the whole dictionary so every property index fits. Each worker has its own
			// array because it is reset for every row.
			boolean[] matchArr = new boolean[dictionary.size()];
			// Worker `block` owns rows block*stepSize up to (block+1)*stepSize, clipped to the
			// entity count. With 250 entities and stepSize 100 the blocks are 0-99, 100-199 and
			// 200-249.
			for (int i = block * stepSize; i < Math.min((block + 1) * stepSize, entities.length); i++) {
				int done = counter.incrementAndGet();
				if (done % 200 == 0)
					System.out.println("\r" + done + " of " + entities.length + " completed ("
							+ String.format("%.2f", done * 100.0 / entities.length) + "%)");

				// Obtain existing property indices for each entity
				Integer[] tarr = rifcount.get(entities[i]).toArray(new Integer[0]);
				for (int k = 0; k < matchArr.length; k++) {
					matchArr[k] = false;
				}
				for (int k = 0; k < tarr.length; k++) {
					matchArr[tarr[k]] = true;
				}

				// compute the co-occurrence score of j and i
				for (int j = i; j < entities.length; j++) {
					int count = 0;
					HashSet<Integer> temp = rifcount.get(entities[j]);
					for (Integer ii : temp) {
						if (matchArr[ii])
							count++;
					}
					// put the scores in the matrix
					coo[i][j] = count;
					coo[j][i] = count;
				}
			}
		}
	}

}
