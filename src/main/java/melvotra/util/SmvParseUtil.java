package melvotra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * FDS SMV result parsing utility
 *
 */
public class SmvParseUtil {
	/**
	 * The whole smv file is decoded with this charset.
	 */
	private static final String s_encoder = "Windows-1252";
	
	/**
	 * Marker IF for data extracted from an smv file
	 */
	public interface ISmvSectionData {
		/**
		 * every smv section holds basic filename data.
		 * @return
		 */
		String getFilename();
	}
	
	/**
	 * Parsed smv section data for smv:XYZ
	 */
	public static class XYZSectionData implements ISmvSectionData {
		public final String fileName;
		public final int meshId;
		
		public XYZSectionData(String fileName, int meshId) {
			this.fileName = fileName;
			this.meshId = meshId;
		}
		
		@Override
		public String getFilename() {
			return fileName;
		}
	}
	
	/**
	 * Parsed smv section data for smv:PL3D
	 */
	public static class Pl3dSectionData implements ISmvSectionData {
		public final String fileName;
		public final int meshId;
		public final float timeStep;
		// three label lines for each quantity
		public final List<String[]> quantInfos;
		
		public Pl3dSectionData(String fileName, int meshId, float timeStep, List<String[]> quantInfos) {
			this.fileName = fileName;
			this.meshId = meshId;
			this.timeStep = timeStep;
			this.quantInfos = quantInfos;
		}
		
		@Override
		public String getFilename() {
			return fileName;
		}
		
	}
	
	/**
	 * Used to generate {@link ISmvSectionData} objects during scan of smv file.
	 *
	 * @param <T> the kinda data created
	 */
	public interface ISmvSectionHandler<T extends ISmvSectionData> {
		
		/**
		 * Called for each line of the section, including the head line.
		 * @param line
		 */
		void process(String line);
		
		/**
		 * @return true if the current line should discontinue this section handler. Default implementation returns true if line doesn't start with a space.
		 * @param nextLine to be processed if indicated to continue
		 */
		default boolean shouldFinish(String nextLine) {
			// Sees the raw line before trimming, so indentation is what keeps a section going.
			return !nextLine.startsWith(" ");
		}
		
		/**
		 * @return the representative line to begin handler
		 */
		String getSearchKeyword();
		
		/**
		 * @return how many lines (excluding head) of data this section has. Return -1 if don't know a-priori
		 */
		int getExpectedLines();
		
		/**
		 * @param nextLine
		 * @return true if this line should trigger a section change
		 */
		default boolean isSectionHead(String nextLine) {
			return nextLine.startsWith(getSearchKeyword());
		}
		
		/**
		 * @return the data structure generated from this section handler
		 */
		T finish();
		
		/**
		 * Get the resulting {@link ISmvSectionData} for the collected section lines
		 * @return
		 */
		T generateSectionData(Deque<String> lines);
	}
	
	/**
	 * Useful for building internal {@link ISmvSectionHandler}s 
	 *
	 * @param <T>
	 */
	public static abstract class ASmvSectionHandler<T extends ISmvSectionData> implements ISmvSectionHandler<T> {
		private final Deque<String> parseData;
		
		public ASmvSectionHandler() {
			super();
			// One deque per handler, reused across every section of its type; finish clears it.
			this.parseData = new ArrayDeque();
		}
		
		@Override
		public void process(String line) {
			parseData.add(line);
		}
		
		@Override
		public T finish() {
			// Data must be generated before clearing, because the live deque is passed in.
			T newSectionData = generateSectionData(parseData);
			parseData.clear();
			return newSectionData;
		}
		
	}
	
	/**
	 * Handler for scanning smv:XYZ data stored within an smv file
	 */
	public static class XYZSectionHandler extends ASmvSectionHandler<XYZSectionData> {
		private String CHIDName;
		
		public void setCHIDName(String CHID) {
			CHIDName = CHID;
		}
		
		@Override
		public String getSearchKeyword() {
			return "XYZ";
		}
		
		@Override
		public int getExpectedLines() {
			return 2;
		}
		
		@Override
		public XYZSectionData generateSectionData(Deque<String> lines) {
			// Index 0 is the head line; the file name is the line after it.
			String fileName = (String) lines.toArray()[1];
			int startOfExt = fileName.lastIndexOf('.');
			
			int meshId = 0;
			// A file named CHID plus extension is mesh 1. Otherwise the number between the last
			// '_' and the extension is used, e.g. "case_3.xyz" gives 3.
			if (fileName.substring(0, startOfExt).equals(CHIDName) ) {
				meshId = 1;
			} else {
				int endOfChid = fileName.lastIndexOf('_');
				String meshIdAsStr = fileName.substring(endOfChid + 1, startOfExt);
				meshId = Integer.parseInt(meshIdAsStr);
			}
			
			return new XYZSectionData(fileName, meshId);
		}
		
	}
	
	/**
	 * Handler for scanning smv:PL3D data stored within an smv file
	 */
	public static class Pl3dSectionHandler extends ASmvSectionHandler<Pl3dSectionData> {
		
		@Override
		public String getSearchKeyword() {
			return "PL3D";
		}
		
		@Override
		public int getExpectedLines() {
			return 17;
		}
		
		@Override
		public Pl3dSectionData generateSectionData(Deque<String> lines) {
			String[] lineArray = lines.toArray(new String[lines.size()]);
			// Lines are already trimmed, so "PL3D time mesh" splits into exactly 3 tokens.
			String[] headerTokens = lineArray[0].split(" +");
			
			// check for things wrong
			boolean shouldWarn = false;
			shouldWarn |= headerTokens.length != 3; // invalid format of TIME and MESH line
			// After the head and file name lines, the rest must come in groups of three.
			shouldWarn |= (lineArray.length - 2) % 3 != 0; // invalid number of lines
			
			if (shouldWarn) {
				System.err.println("Invalid format of SMV:PL3D. Skipping section.");
				// parseSmv adds this null to its result as is.
				return null;
			}
			
			float t = Float.parseFloat(headerTokens[1]);
			int meshId = Integer.parseInt(headerTokens[2]);
			String fileName = lineArray[1];
			
			List<String[]> quantInfo = new ArrayList();
			// add each label after fileName
			for(int lineNum = 2; lineNum <= lineArray.length - 3; lineNum += 3) {
				String[] quant = new String[] {
						lineArray[lineNum], lineArray[lineNum+1], lineArray[lineNum+2]
				};
				quantInfo.add(quant);
			}
			
			return new Pl3dSectionData(fileName, meshId, t, quantInfo);
		}
		
	}
	
	/**
	 * Each can build an appropriate {@link ISmvSectionHandler}
	 */
	public enum SmvSectionType {
		/**
		 * Each call builds a new handler, so parses never share buffered lines.
		 */
		PL3D(() -> new Pl3dSectionHandler()),
		XYZ(() -> new XYZSectionHandler())
		;
		
		private final Supplier<ISmvSectionHandler> handlerSupplier;
		
		SmvSectionType(Supplier<ISmvSectionHandler> handlerSupplier) {
			this.handlerSupplier = handlerSupplier;
		}
		
		/**
		 * create the associated {@link ISmvSectionHandler}. not much more to say.
		 * @return
		 */
		public ISmvSectionHandler buildSectionHandler() {
			return handlerSupplier.get();
		}
		
	}
	
	/**
	 * Parse fully specified file including path.
	 * @param smvFileName
	 * @param types
	 * @return
	 * @throws IOException
	 */
	public static Collection<ISmvSectionData> parseSmv(String smvFileName, SmvSectionType... types) throws IOException {
		return parseSmv(new File(smvFileName), types);
	}
	
	/**
	 * Parse the given smv file for the requested section types.
	 * @param smvFile
	 * @param types
	 * @return
	 * @throws IOException
	 */
	public static Collection<ISmvSectionData> parseSmv(File smvFile, SmvSectionType... types) throws IOException {
		Collection<ISmvSectionData> sections = new ArrayList();
		
		// build handlers for all requested section types
		Collection<ISmvSectionHandler> handlerList = new ArrayList();
		for(SmvSectionType type : types) {
			// One handler per requested type. If a type is repeated, the first handler always wins
			// head detection.
			handlerList.add(type.buildSectionHandler());
		}
		
		ISmvSectionHandler activeHandler = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(smvFile), s_encoder));
		String CHID = null;
		
		for(String line = reader.readLine(); line != null; line = reader.readLine()) {
			// keep in case xyz needs. normally just preface to CHID line of data which follows
			if (line.startsWith("CHID")) {
				// The value sits on the following line, which is consumed here and never reaches
				// the section checks or handlers.
				CHID = reader.readLine().trim();
			}
			
			// detect end of active section and transfer general data
			if (activeHandler != null && activeHandler.shouldFinish(line)) {
				if (activeHandler instanceof XYZSectionHandler) {
					((XYZSectionHandler) activeHandler).setCHIDName(CHID);
				}
				ISmvSectionData sectionData = activeHandler.finish();
				sections.add(sectionData);
				activeHandler = null;
			}
			
			// detect section head
			if (activeHandler == null) {
				for(ISmvSectionHandler potentialHandler : handlerList) {
					if (potentialHandler.isSectionHead(line)) {
						activeHandler = potentialHandler;
						break;
					}
				}
			}
			
			// transfer line to the active handler
			if (activeHandler != null) {
				// performs indentation removal
				line = line.trim();
				activeHandler.process(line);
			}
		}
		
		// close off any unterminated stuff properly
		if (activeHandler != null) {
			if (activeHandler instanceof XYZSectionHandler) {
				((XYZSectionHandler) activeHandler).setCHIDName(CHID);
			}
			ISmvSectionData sectionData = activeHandler.finish();
			sections.add(sectionData);
		}
		
		reader.close();
		
		return sections;
	}
	
	/**
	 * Validate the smv file has an XYZ section and that all referenced XYZ and PL3D files are readable
	 * @param smvFile
	 * @return
	 */
	public static boolean isSmvValid(File smvFile) {
		try {
			Collection<ISmvSectionData> sections;
			
			sections = parseSmv(smvFile, SmvSectionType.XYZ, SmvSectionType.PL3D);
			
			boolean hasXYZ 		= checkHasXYZ(sections);
			// Referenced files are resolved relative to the smv file's directory.
			boolean xyzReadable = testValidityForResultType(smvFile.getParentFile(), sections, XYZSectionData.class);
			boolean pl3dReadable= testValidityForResultType(smvFile.getParentFile(), sections, Pl3dSectionData.class);
			
			return hasXYZ && xyzReadable && pl3dReadable;
		} catch(Exception e) {
			// Any failure, including parse errors, is reported as invalid.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * check that every result of type exists and is readable.
	 * @param parentFile
	 * @param sections
	 * @return
	 */
	public static <T extends ISmvSectionData> boolean testValidityForResultType(File parentFile, Collection<ISmvSectionData> sections, Class<T> clazz) {
		boolean xyzReadable = sections.stream()
				.filter(sec -> clazz.isAssignableFrom(sec.getClass()))
				.map(sec -> new File(parentFile, sec.getFilename()))
				.allMatch(file -> file.exists() && file.canRead());
		return xyzReadable;
	}
	
	public static boolean checkHasXYZ(Collection<ISmvSectionData> sections) {
		return sections.stream()
				.filter( sec -> sec instanceof XYZSectionData)
				.count() > 0;
	}
	
	public static Set<Float> getPl3dTimes(Collection<ISmvSectionData> sections) {
		return sections.stream()
				.filter(sec -> sec instanceof Pl3dSectionData)
				.map(sec -> ((Pl3dSectionData) sec).timeStep)
				.sorted() // could be arbitrary ordered
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	public static List<String[]> getQuantities(Collection<ISmvSectionData> sections) {
		return sections.stream()
				.filter(sec -> sec instanceof Pl3dSectionData)
				.map(sec -> ((Pl3dSectionData) sec).quantInfos)
				.findFirst()
				.orElse(Collections.emptyList());
	}
	
}
