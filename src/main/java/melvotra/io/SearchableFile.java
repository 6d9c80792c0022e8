package melvotra.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A buffered random access file with string search ability
 */

public class SearchableFile extends BufferedRandomAccessFile {

    public SearchableFile (File file, String option)
            throws FileNotFoundException {
        super(file, option);
        init();
    }

    public SearchableFile (String name, String option)
            throws FileNotFoundException {
        super(name, option);
        init();
    }

    public SearchableFile (File file, String option, int bufferSize)
            throws FileNotFoundException {
        super(file, option, bufferSize);
        init();
    }

    public SearchableFile (String name, String option, int bufferSize)
            throws FileNotFoundException {
        super(name, option, bufferSize);
        init();
    }

    private void init() {
    }

    /*****************************************************************/
    /*        SEARCH METHODS                             */
    /*****************************************************************/

    /**
     * Finds a string within the file.
     * @param find The string to search for.
     * @param startAtBeginning If true then the
     * search starts at the beginning of the file.
     * If false then the search starts at the current
     * file pointer position.
     * @return If the string occurs in the file the
     * position in the file of the occurrence will be
     * returned. -1 is returned if the string was not
     * found.  After this call the file pointer will
     * be after the occurrence.
     */
    public long findString (String find, boolean startAtBeginning) {
        // Number of bytes of find matched so far.
        int lookForIndex = 0;

        // get character array to lookFor
        byte[] bytesToFind = find.getBytes();

        // verify that target string is at least one byte
        if (bytesToFind.length < 1)
            return -1;

        // Bytes are compared one by one against the default-charset encoding of find; the file
        // itself is not decoded.
        try {
            // otherwise the search starts where the pointer is now
            if (startAtBeginning)
                seek(0);

            byte curByte;
            while (true) {
                // On a mismatch after k matched bytes the pointer moves back k, to the byte after
                // where the partial match began, so overlapping candidates are not missed; e.g.
                // "aab" in "aaab" is found at 1. End of file and any other I/O error both end the
                // search with -1.
                curByte = readByte();
                // is next byte something we're looking for?
                if (curByte == bytesToFind[lookForIndex]) {
                    // Once all bytes match, the pointer sits just past the match, so the start is
                    // pointer minus length; e.g. "abc" read up to offset 10 was found at 7.
                    lookForIndex++;

                    // have we found entire string
                    if (lookForIndex == bytesToFind.length)
                        return (getFilePointer() - bytesToFind.length);
                } else {
                    // not recognized, restore index
                    if (lookForIndex > 0) {
                        // retry from the byte after the partial match began
                        seek(getFilePointer() - lookForIndex);
                    }
                    // restart looking for next character
                    lookForIndex = 0;
                }
            }
        } catch (EOFException e) {
            return -1;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * Finds a string within the file after the specified position.
     * @param pos Starting point of search.
     * @return The next string in the file after the specified
     * position.  If end of file is reached before any string, or
     * an error occurs, null is returned.
     */
    public String getNextString (long pos) {
        try {
            seek(pos);
        } catch (IOException e) {
            return null;
        }
        return getNextString();
    }

    /**
     * Parses current file pointer position for its next string.
     * @return The next string in the file after the current
     * position, or null at end of file or on error.
     */
    public String getNextString () {
        // Offsets of the token; endPos is exclusive.
        long startPos = -1;
        long endPos = -1;

        try {
            while (endPos < 0) {
                // get next byte
                byte curByte = readByte();

                // check if char begins or ends string
                if (Character.isWhitespace((char) curByte)) { // ends string
                    // Each byte is tested as a char, so tokens are split on single-byte whitespace
                    // such as space, tab and newline.
                    if (startPos >= 0) // is end of string
                        endPos = getFilePointer() - 1;
                } else // must be first byte of string?
                {
                    if (startPos < 0) // is next string
                        startPos = getFilePointer() - 1;
                }
            }
        } catch (EOFException e) {
            // End of file inside a token ends it at the file length; e.g. "ab" at the end of a
            // 10-byte file gives endPos 10.
            if (startPos < 0) // has not yet been able to read any char?
                return null; // have reached end of file
            else
                endPos = getFilePointer();
        } catch (IOException ex) {
            return null;
        }

        try {
            // extract and return next string
            if (endPos > startPos) {
                // Rereads the token bytes from startPos; afterwards the pointer rests on the
                // whitespace byte that ended the token, or at end of file.
                byte[] bytesFound = new byte[(int) (endPos - startPos)];
                seek(startPos);
                readFully(bytesFound);
                String res = new String(bytesFound);
                return res.trim();
            } else
                return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Finds a string within the file and searches for next string
     * @param find The string to search for.
     * @param startAtBeginning If true then the
     * search starts at the beginning of the file.
     * If false then the search starts at the current
     * file pointer position.
     * @return The next string in the file after the specified
     * position.  If find string is not located, or is last one in file,
     * then null is returned.
     */
    public String findStringAfter (String find, boolean startAtBeginning) {
        // Leading whitespace is skipped, but the token may start right after the match; searching
        // "key=value" for "key=" gives "value".
        long pos = findString(find, startAtBeginning);
        if (pos < 0)
            return null;
        // Same default-charset length findString used, so reading starts just past the match.
        return getNextString(pos + find.getBytes().length);
    }
}
