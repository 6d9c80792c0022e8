/*
 * Tests two files for identical content. Differing sizes fail at once; otherwise both files are
 * read side by side in 8 KiB blocks, and any difference in read counts or block bytes ends with
 * false.
 */
package melvotra.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class CompareFiles {

    public static boolean equalsFiles(Path fileA, Path fileB) throws IOException {
        if(Files.size(fileA) != Files.size(fileB)) {
            return false;
        }
        try(InputStream streamA = new FileInputStream(fileA.toFile());
            InputStream streamB = new FileInputStream(fileB.toFile())) {

                int bufferSize = 1024*8;
                byte[] bytesA = new byte[bufferSize];
                byte[] bytesB = new byte[bufferSize];
                int readA = streamA.read(bytesA);
                int readB = streamB.read(bytesB);
                if(readA != readB) {
                    return false;
                }
                while(readA != -1) {
                    // Whole arrays are compared, including bytes past the read count. Those tail
                    // bytes are zeros on the first block or left from a previous block that
                    // already matched, so only fresh data can differ.
                    if(Arrays.equals(bytesA,bytesB) == false) {
                        return false;
                    }
                    readA = streamA.read(bytesA);
                    readB = streamB.read(bytesB);
                    // Both reads must return the same count, including -1 together at the end.
                    if(readA != readB) {
                        return false;
                    }
                }
            } catch (FileNotFoundException e) {
                // A FileNotFoundException, for example from a file removed after its size was
                // read, is rethrown wrapped in a new IOException.
                throw new IOException(e);
            }

        return true;
    }
}
