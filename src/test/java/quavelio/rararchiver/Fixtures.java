package quavelio.rararchiver;

import android.app.ProgressDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// Shared by the tests: small archives holding one entry each, a zip and a RAR 4 archive with a
// stored entry (written header by header, since no rar tool exists here); and a wait for a task.
final class Fixtures {

    // A task works on a background thread and dismisses its progress dialog, on the main looper,
    // when it is done.
    static void waitForTask(Supplier<ProgressDialog> progress) {
        // Runs what is already posted before the first check, so a task that ends at once is seen.
        shadowOf(Looper.getMainLooper()).idle();
        // At most 500 waits of 10 ms, about 5 s. The supplier is read afresh each time because the
        // field can be replaced or cleared.
        for (int i = 0; i < 500 && progress.get() != null && progress.get().isShowing(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.get() != null && progress.get().isShowing());
    }

    static void zip(File zip, String name, String text) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void rar(File rar, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] fileName = name.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        // 25 is the fixed fields before the name: 4+4+1+4+4+1+1+2+4 bytes.
        ByteBuffer file = ByteBuffer.allocate(25 + fileName.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(data.length).putInt(data.length) // packed and unpacked size
                .put((byte) 0).putInt((int) crc.getValue()) // host MS-DOS, data CRC
                .putInt((40 << 25) | (1 << 21) | (1 << 16)) // DOS time 2020-01-01
                .put((byte) 20).put((byte) 0x30) // version 2.0, stored
                .putShort((short) fileName.length).putInt(0x20).put(fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed marker bytes that open every RAR 4 archive. It has no CRC computed here.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        // Flag 0x8000 says a data size follows. The packed size is the body's first field.
        block(out, 0x74, 0x8000, file.array());
        // Stored data goes raw right after its header. Its length equals the packed size.
        out.write(data);
        block(out, 0x7B, 0x4000, new byte[0]);
        Files.write(rar.toPath(), out.toByteArray());
    }

    // A block: the low 16 bits of the CRC32 of the rest, then type, flags, size and body.
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        byte[] rest = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body).array();
        CRC32 crc = new CRC32();
        crc.update(rest);
        // write(int) keeps the low 8 bits, so these two calls put the CRC's low 16 bits
        // little-endian.
        out.write((int) crc.getValue());
        out.write((int) crc.getValue() >> 8);
        out.write(rest, 0, rest.length);
    }
}
