package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

class IOUtilTest {
   @Test
   void resolvePath2FindsMovedFilesUnderTheSearchRoot(@TempDir Path dir) throws Exception {
      File tex = dir.resolve("project/textures/wood.png").toFile();
      tex.getParentFile().mkdirs();
      Files.writeString(tex.toPath(), "x");
      File root = dir.resolve("project").toFile();
      assertEquals(tex, IOUtil.resolvePath2("/old/machine/textures/wood.png", root, File::isFile));
      assertEquals(tex, IOUtil.resolvePath2(tex.getPath(), root, File::isFile));
      assertNull(IOUtil.resolvePath2("/old/textures", root, File::isFile));
      assertEquals(tex.getParentFile(), IOUtil.resolvePath2("/old/textures", root, File::isDirectory));
      assertNull(IOUtil.resolvePath2("/old/stone.png", root, f -> true));
   }

   @Test
   void littleEndianDataRoundTrip() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (LEDataOutputStream out = new LEDataOutputStream(bytes)) {
         out.writeInt(0x01020304);
         out.writeShort(-2);
         out.writeLong(Long.MIN_VALUE + 5);
         out.writeDouble(2.5);
         out.writeFloat(-1.25f);
         out.writeChar('é');
         out.writeUTF("grüß");
      }
      byte[] data = bytes.toByteArray();
      assertArrayEquals(new byte[] { 4, 3, 2, 1 }, java.util.Arrays.copyOf(data, 4));
      ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      assertEquals(2.5, le.getDouble(14));
      try (LEDataInputStream in = new LEDataInputStream(new ByteArrayInputStream(data))) {
         assertEquals(0x01020304, in.readInt());
         assertEquals(0xfffe, in.readUnsignedShort());
         assertEquals(Long.MIN_VALUE + 5, in.readLong());
         assertEquals(2.5, in.readDouble());
         assertEquals(-1.25f, in.readFloat());
         assertEquals('é', in.readChar());
         assertEquals("grüß", in.readUTF());
      }
   }

   @Test
   void loadDataFromFileByteArrayAndByteBufferSources(@TempDir Path dir) throws Exception {
      byte[] data = { 1, 0, 0, 0, 2, 0, 0, 0 };
      File file = Files.write(dir.resolve("d.bin"), data).toFile();
      IStreamSrc fileSrc = FileSystem.INSTANCE.getStreamSrc(file.getPath(),
            IFileSystem.OPT_SUPPORT_ENCRYPTED | IFileSystem.OPT_BUFFERED);
      assertEquals(8, fileSrc.getSize(0));
      Pair<ByteBuffer, Boolean> loaded = IOUtil.loadData(fileSrc, IFileSystem.OPT_SUPPORT_ENCRYPTED, true, ByteOrder.LITTLE_ENDIAN);
      assertFalse(loaded.v2);
      assertTrue(loaded.v1.isDirect());
      assertEquals(2, loaded.v1.getInt(4));

      Pair<ByteBuffer, Boolean> local = IOUtil.loadData(new ByteArrayStreamSrc(data), 0, false, ByteOrder.LITTLE_ENDIAN);
      assertTrue(local.v2);
      assertEquals(1, local.v1.getInt(0));
      assertEquals(2, IOUtil.loadData(new ByteArrayStreamSrc(data), 0, true, ByteOrder.LITTLE_ENDIAN).v1.getInt(4));

      ByteBufferStreamSrc bsrc = new ByteBufferStreamSrc(loaded.v1);
      assertEquals(data.length, bsrc.open(0).readAllBytes().length);
      ByteArrayOutputStream ser = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(ser)) {
         out.writeObject(bsrc);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ser.toByteArray()))) {
         ByteBufferStreamSrc copy = (ByteBufferStreamSrc)in.readObject();
         assertEquals(ByteOrder.LITTLE_ENDIAN, copy.buffer.order());
         assertEquals(2, IOUtil.loadData(copy, 0, true, ByteOrder.LITTLE_ENDIAN).v1.getInt(4));
      }
   }
}
