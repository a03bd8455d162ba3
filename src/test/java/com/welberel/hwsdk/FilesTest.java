/*
 * Tests the FileTransfer helper a terminal hands out: sending, listing, renaming, fetching and
 * deleting files, and loading sent templates into the terminal's local base. The helper must be
 * made active before use, and whether a terminal offers it at all depends on its hardware type in
 * LISTING.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import com.welberel.hwsdk.WelberelFPTerminal.FileInfo;
import com.welberel.hwsdk.WelberelFPTerminal.FileTransfer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {
    /**
     * Four terminals of different kinds; each test connects to one of them by serial number and
     * address.
     */
    static final String LISTING = "1:11:0:71@127.0.0.1/GAM110,1:11:0:72@127.0.0.1/ACUMO,1:11:0:73@127.0.0.1/NKFP5,"
            + "0:0:0:71@127.0.0.2/NKFP3";

    @TempDir
    Path dir;

    @Test
    void movesFilesToAndFromTerminal() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect(LISTING, "1:11:0:71", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        // The helper starts inactive and must be switched on before any transfer.
        FileTransfer files = t.fileTransfer();
        files.setActive(true);
        assertTrue(files.isActive());
        byte[] bytes = {1, 2, 3, 0, (byte) 255};
        Path a = Files.write(dir.resolve("a.bin"), bytes);
        Path b = Files.write(dir.resolve("b.txt"), "hello".getBytes("US-ASCII"));
        // Each putFile reports a transferring event carrying the remote name and the bytes sent
        // out of the total. Without a second argument, the local file's name is used.
        files.putFile(a.toString());
        TerminalEvent e = r.next("transferring");
        assertEquals("a.bin", e.text);
        assertEquals(5, e.bytesTransferred);
        assertEquals(5, e.bytesTotal);
        files.putFile(b.toString(), "notes.txt");
        assertEquals("notes.txt", r.next("transferring").text);
        // The listing gives each file's name, its size in bytes and the time it was stored, here
        // within five seconds of now.
        FileInfo[] list = files.list();
        assertEquals(2, list.length);
        assertEquals("a.bin", list[0].name);
        assertEquals(5, list[0].size);
        assertEquals(System.currentTimeMillis(), list[0].dateTime.getTime(), 5000);
        assertEquals("notes.txt", list[1].name);
        files.rename("notes.txt", "n.txt");
        Path back = dir.resolve("back");
        Files.createDirectory(back);
        // getFile returns the number of bytes written. Without a remote name it fetches the file
        // named like the local target, a.bin.
        assertEquals(5, files.getFile(back.resolve("a.bin").toString()));
        assertArrayEquals(bytes, Files.readAllBytes(back.resolve("a.bin")));
        assertEquals(5, files.getFile(back.resolve("n").toString(), "n.txt"));
        assertEquals("hello", new String(Files.readAllBytes(back.resolve("n")), "US-ASCII"));
        files.delete("a.bin");
        // With no transfer running, abortFile leaves the stored files alone.
        files.abortFile();
        assertEquals("n.txt", files.list()[0].name);
        assertEquals(1, files.list().length);
        t.setActive(false);
    }

    @Test
    void refusesFileTransferWhereItCannot() throws Exception {
        WelberelFPTerminal fp3 = TerminalTest.connect(LISTING, "0:0:0:71", "127.0.0.2");
        // NKFP3 terminals offer no file transfer; fileTransfer itself throws.
        assertThrows(WelberelHwException.class, fp3::fileTransfer);
        fp3.setActive(false);
        WelberelFPTerminal t = TerminalTest.connect(LISTING, "1:11:0:72", "127.0.0.1");
        FileTransfer files = t.fileTransfer();
        assertFalse(files.isActive());
        assertEquals("File transfer is not active", assertThrows(WelberelHwException.class, files::list).getMessage());
        files.setActive(true);
        // A missing remote file, or a missing local file for putFile, throws.
        assertThrows(WelberelHwException.class, () -> files.getFile(dir.resolve("x").toString(), "missing"));
        assertThrows(WelberelHwException.class, () -> files.delete("missing"));
        assertThrows(WelberelHwException.class, () -> files.rename("missing", "other"));
        assertThrows(WelberelHwException.class, () -> files.putFile(dir.resolve("absent").toString()));
        t.setActive(false);
    }

    @Test
    void storesFilesInLocalTemplateBase() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect(LISTING, "1:11:0:73", "127.0.0.1");
        FileTransfer files = t.fileTransfer();
        files.setActive(true);
        Path template = Files.write(dir.resolve("t1.tpl"), new byte[] {7});
        files.putFile(template.toString());
        files.putFile(template.toString(), "t2.tpl");
        // storeLocal loads the sent files into the local template base in the given format,
        // counting both templates.
        files.storeLocal(TemplateFormat.GISDK);
        assertEquals(2, files.getNoLocalTemplates());
        // Deleting a file doesn't change the base until updateBase rebuilds it, which drops t1 and
        // leaves one template.
        files.delete("t1.tpl");
        assertEquals(2, files.getNoLocalTemplates());
        files.updateBase(true);
        assertEquals(1, files.getNoLocalTemplates());
        // TemplateFormat.Unknown is refused.
        assertThrows(WelberelHwException.class, () -> files.storeLocal(TemplateFormat.Unknown));
        t.setActive(false);
    }
}
