package cfdp.engine.ampcs;

import cfdp.engine.ID;
import cfdp.engine.Logger;
import cfdp.engine.TransID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Implementation of Singleton pattern to provide file related utilities to the Engine.
 */
public enum FileUtil {
	/**
	 * The singleton, enum value for the Singleton.
	 */
	INSTANCE;
	
	/**
	 * The "top-level" directories for configuration information used for file related utilities.
	 */
	private IDirectoriesConfigurationLookup topLevelDirectoriesConfigurationLookup;
	/**
	 * The format for the date component of the unknown downlinked file filename.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	
	/**
	 * Compute the "effective" source filename based on the filename a Product Request is for and the "top-level"
	 * uplink files directory. This adds the directory information as necessary to get the full path needed by the
	 * file system to find the file to uplink.
	 * @param sourceFilename - the filename that a Product Request is for
	 * @return the "effective" filename, fully qualified with directories, to be used in file calls to uplink the file
	 */
	public String getEffectiveSourceFilename(String sourceFilename) {
		String topLevelDirectory = topLevelDirectoriesConfigurationLookup.getUplinkFilesTopLevelDirectory();
		// The relative name is normalized on its own first, so leading ".." segments survive and
		// the containment check below still sees them.
		Path normalizedSourceFilePath = Paths.get(sourceFilename).normalize();
		Path sourceFilePathUnderTopLevelDirectory = Paths.get(topLevelDirectory).resolve(normalizedSourceFilePath);
		Path topLevelDirectoryAbsoluteNormalizedPath = Paths.get(topLevelDirectory).toAbsolutePath().normalize();
		// Both sides are made absolute and normalized before startsWith, which compares whole path
		// elements; "uplinkX" is therefore not taken as lying under "uplink".
		if (!sourceFilePathUnderTopLevelDirectory.toAbsolutePath().normalize()
				.startsWith(topLevelDirectoryAbsoluteNormalizedPath)) {
			Path sourceFileNamePath = normalizedSourceFilePath.getFileName();
			// A name that normalizes to ".." or to a bare root has no usable last element, so it
			// falls back to the top-level directory itself.
			String sourceFileName = (sourceFileNamePath == null || "..".equals(sourceFileNamePath.toString()))
					? "" : sourceFileNamePath.toString();
			sourceFilePathUnderTopLevelDirectory = Paths.get(topLevelDirectory, sourceFileName);
			Logger.log_w("Source filename %s would cause the file to be read from outside of top-level directory, so"
					+ " removing all path traverse from filename\n", sourceFilename);
		}
		return sourceFilePathUnderTopLevelDirectory.toString();
	}
	
	/**
	 * Compute the "effective" destination filename based on the filename the Engine has to use and the "top-level"
	 * destination files directory. This adds the directory information as necessary to get the full path needed by the
	 * file system to save the file to.
	 * If the filename would result in saving the file outside of the top-level directory, then all path traverse is
	 * removed from the filename and used directly with the top-level directory.
	 * To avoid clobbering other files, if a file exists with the destination filename (whether from a previous
	 * destination file or non-Engine file in same directory), then append a number to the destination filename
	 * that is one more than the highest numeric suffix already in use.
	 * @param destinationFilename - the filename that the Engine has to use
	 * @param fileOperationDestinationType - the destination type of the file move
	 * @return the "effective" filename, fully qualified with directories, to be used in file calls to save the file
	 * to its destination directory
	 * @throws IOException - if an error occurs interacting with file system
	 */
	public String getEffectiveDestinationFilename(String destinationFilename,
			EFileOperationDestinationType fileOperationDestinationType) throws IOException {
		// Normalizing only folds "a/../b"; a name such as "../x" keeps its ".." and is caught by
		// the containment check below.
		Path originalDestinationFilePath = Paths.get(destinationFilename).normalize();
		String topLevelDirectory = (fileOperationDestinationType == EFileOperationDestinationType.FINISHED)
				? topLevelDirectoriesConfigurationLookup.getFinishedDownlinkFilesTopLevelDirectory()
				: topLevelDirectoriesConfigurationLookup.getActiveDownlinkFilesTopLevelDirectory();
		Path tempOriginalDestinationFilePathUnderTopLevelDirectory = Paths.get(topLevelDirectory,
				originalDestinationFilePath.toString());
		
		/*
		 * Check to see if the filename would place the file outside the top-level directory (using path traverse in
		 * the filename).  If so, then remove all path traverse from the filename and use directly with the top-level
		 * directory.
		 */
		Path topLevelDirectoryAbsoluteNormalizedPath = Paths.get(topLevelDirectory).toAbsolutePath().normalize();
		Path originalDestinationFilePathUnderTopLevelDirectoryNormalizedAbsolutePath =
				tempOriginalDestinationFilePathUnderTopLevelDirectory.toAbsolutePath().normalize();
		if (!originalDestinationFilePathUnderTopLevelDirectoryNormalizedAbsolutePath
				.startsWith(topLevelDirectoryAbsoluteNormalizedPath)) {
			// Only the last name element is kept. Unlike the uplink case, a name with no last
			// element (empty or root) would throw here.
			tempOriginalDestinationFilePathUnderTopLevelDirectory =
					Paths.get(topLevelDirectory, originalDestinationFilePath.getFileName().toString());
			Logger.log_w("Destination filename %s would cause the file to be saved outside of top-level directory, so"
					+ " removing all path traverse from filename\n", destinationFilename);
		}
		Path originalDestinationFilePathUnderTopLevelDirectory = tempOriginalDestinationFilePathUnderTopLevelDirectory;
		
		Path destinationFileParentDirectoryPath = originalDestinationFilePathUnderTopLevelDirectory.getParent();
		// A single-element path has no parent; its directory is then the working directory.
		if (destinationFileParentDirectoryPath == null) {
			destinationFileParentDirectoryPath = originalDestinationFilePathUnderTopLevelDirectory.toAbsolutePath().getParent();
		}
		// With no parent directory nothing can collide yet, so the name is returned as is and the
		// directory is left to the caller to create.
		if (!Files.exists(destinationFileParentDirectoryPath)) {
			return originalDestinationFilePathUnderTopLevelDirectory.toString();
		}
		// The base name is quoted, so dots or other metacharacters in it match only themselves.
		// The "$" anchor makes "x.txt.3" match while "x.txt.3.tmp" does not.
		Pattern pattern = Pattern.compile(Pattern.quote(originalDestinationFilePathUnderTopLevelDirectory.getFileName().toString())
				+ "\\.([0-9]+?)$");
		// Files.list holds a directory handle until its stream is closed.
		OptionalLong suffixNumber;
		try (Stream<Path> files = Files.list(destinationFileParentDirectoryPath)) {
			suffixNumber = files
			.filter(path -> path.getFileName().toString().startsWith(
					originalDestinationFilePathUnderTopLevelDirectory.getFileName().toString()))
			.map(path -> {
				Matcher matcher = pattern.matcher(path.getFileName().toString());
				if (matcher.find()) {
					// Integer.parseInt throws NumberFormatException on a suffix above
					// Integer.MAX_VALUE, which fails the whole lookup.
					return Integer.parseInt(matcher.group(1));
				} else {
					return -1;
				}
			})
			.mapToLong(i -> i)
			.max();
		}
		// The next number comes from the highest suffix, not the first gap: with "x", "x.1" and
		// "x.5" present the result is "x.6". A lone "x.0" gives "x.1".
		if ((suffixNumber.isPresent()) && (suffixNumber.getAsLong() >= 0)) {
			return originalDestinationFilePathUnderTopLevelDirectory.toString() + "." + (suffixNumber.getAsLong() + 1);
		} else if (Files.exists(originalDestinationFilePathUnderTopLevelDirectory)) {
			return originalDestinationFilePathUnderTopLevelDirectory.toString() + ".1";
		} else {
			return originalDestinationFilePathUnderTopLevelDirectory.toString();
		}
	}
	
	/**
	 * Sets the configuration information used for file related utilities
	 * @param topLevelDirectoriesConfigurationLookup - the configuration information used for file related utilities
	 */
	public void setTopLevelDirectoriesConfigurationLookup(
			IDirectoriesConfigurationLookup topLevelDirectoriesConfigurationLookup) {
		this.topLevelDirectoriesConfigurationLookup = topLevelDirectoriesConfigurationLookup;
	}
	
	/**
	 * Get a filename for a downlinked file that has an unknown destination (e.g. no opened file or Metadata PDU)
	 * @param transId - the transaction ID of unknown file
	 * @param startTime - the time that downlink started
	 * @param destEid - the destination entity ID of the unknown file
	 * @return the generated filename
	 */
	public String getUnknownFilename(TransID transId, long startTime, ID destEid) {
		// The name is source entity, sequence number, start time, then destination entity, for
		// example "5-17-20240101T000000-9". IDs are printed unsigned, so a negative long prints as
		// a large positive number.
		return Paths.get(
				topLevelDirectoriesConfigurationLookup.getUnknownDestinationFilenameDownlinkFilesSubdirectory(),
				Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(transId.getSource())) + "-"
						+ Long.toUnsignedString(transId.getNumber()) + "-" + dateFormat.format(new Date(startTime))
						+ "-" + Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(destEid)))
				.toString();
	}
	
	/**
	 * Computes the "effective" metadata filename by searching for a sequentially numbered filename starting with 1.
	 * The original requested metadata filename is used as the starting point, and a number one more than the highest
	 * existing numeric suffix is appended if the filename already exists.
	 * @param metadataFilename - the filename for where to save the Metadata PDU
	 * @return the "effective" metadata filename, fully qualified with directories, to be used in file calls to save
	 * the Metadata PDU file
	 * @throws IOException if an error occurs in finding/opening the uplink or metadata filenames
	 */
	public String getEffectiveMetadataFilename(String metadataFilename) throws IOException {
		// Unlike the destination case, there is no top-level directory and no containment check;
		// the caller's path is used as given.
		Path originalMetadataFilePath = Paths.get(metadataFilename).normalize();
		Path metadataFileParentDirectoryPath = originalMetadataFilePath.getParent();
		if (metadataFileParentDirectoryPath == null) {
			metadataFileParentDirectoryPath = originalMetadataFilePath.toAbsolutePath().getParent();
		}
		if (!Files.exists(metadataFileParentDirectoryPath)) {
			return originalMetadataFilePath.toString();
		}
		// The same suffix rules apply as for destination files: quoted base name, a
		// highest-plus-one number, and a parse failure above the int range.
		Pattern pattern = Pattern.compile(Pattern.quote(originalMetadataFilePath.getFileName().toString()) + "\\.([0-9]+?)$");
		OptionalLong suffixNumber;
		try (Stream<Path> files = Files.list(metadataFileParentDirectoryPath)) {
			suffixNumber = files
			.filter(path -> path.getFileName().toString().startsWith(
					originalMetadataFilePath.getFileName().toString()))
			.map(path -> {
				Matcher matcher = pattern.matcher(path.getFileName().toString());
				if (matcher.find()) {
					return Integer.parseInt(matcher.group(1));
				} else {
					return -1;
				}
			})
			.mapToLong(i -> i)
			.max();
		}
		if ((suffixNumber.isPresent()) && (suffixNumber.getAsLong() >= 0)) {
			return originalMetadataFilePath.toString() + "." + (suffixNumber.getAsLong() + 1);
		} else if (Files.exists(originalMetadataFilePath)) {
			return originalMetadataFilePath.toString() + ".1";
		} else {
			return originalMetadataFilePath.toString();
		}
	}
	
	/**
	 * Gets the configured directory used to store temporary files.
	 * @return the configured directory used to store temporary files
	 */
	public String getTemporaryFilesDirectory() {
		return topLevelDirectoriesConfigurationLookup.getTemporaryFilesDirectory();
	}
}
