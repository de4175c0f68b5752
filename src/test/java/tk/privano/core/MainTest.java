/*
 * Runs the real application end to end and operates it through its controls. start points the
 * JVM's HTTP proxy at a local update server process, launches Main through TestFX, waits for the
 * startup update check, then drops a temporary folder so that its file is hashed before any test
 * runs. Tests act on the FX thread through fx, and read dialogs through dialog, which waits for an
 * open DialogPane, presses a given button and returns its text. All tests share one window, one
 * hashed sample and the static server, so several tests put checkboxes back or restart the server
 * with the version they need.
 */
package tk.privano.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.sun.javafx.scene.input.DragboardHelper;

/*
 * Startet das Programm wie Main (echte View und Controller) und bedient es über seine Steuerelemente.
 */
class MainTest {

    /**
     * Expected upper-case checksums of sample.txt, compared with the hash fields and the
     * clipboard; the verify test lower-cases SHA256 to show that the comparison ignores case.
     */
    static final String MD5 = "80317437F4B5CABF233CB6F139D29C1B";
    static final String SHA1 = "C98CD2493C3F31EA0CFC1B1CF9DF6184C64FB89D";
    static final String SHA256 = "4D810E9E8017AACCC2573E3925BE756CF8DAE6EDC80F5FAAA6ABC7E537C433A5";
    static final String SHA512 = "FBBF25E741EB305A2676BA85894B4B916D6BDFB65F74C28D7168F29ADB720EEA"
            + "82CCA19BAAA93E45E0AF676F0CF82A7D4EED1F866346304FFEF4F379A60EF4FB";

    /**
     * Static, so JUnit creates one directory for the whole class; it holds folder/sub/sample.txt,
     * other.txt, empty and served.jar.
     */
    @TempDir
    static Path dir;
    /**
     * Application instance returned by FxToolkit; tests read its stage, root and controller
     * directly.
     */
    static Main main;
    /**
     * Update server process currently running; startServer replaces it and stop destroys it.
     */
    static Process server;
    /**
     * Only file inside the dropped folder, whose path fieldFile is expected to show.
     */
    static File sample;

    @BeforeAll
    static void start() throws Exception {
        // Places a dummy Updater.jar in the working directory before start, so the first test can
        // check that startup removed it.
        Files.writeString(Path.of("Updater.jar"), "stale");
        // The server and proxy must be in place before Main starts so that the startup check
        // reaches them; 2.2 is the version the current-version test treats as up to date.
        startServer("2.2", "pom.xml");
        FxToolkit.registerPrimaryStage();
        main = (Main) FxToolkit.setupApplication(Main.class);
        // Update.aktVersion holding Main.VERSION is the sign that the startup check has run.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Update.aktVersion == Main.VERSION);
        WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
        // createDirectories returns the sub path, so the file lands at folder/sub/sample.txt.
        sample = Files.writeString(Files.createDirectories(dir.resolve("folder/sub")).resolve("sample.txt"), "hello checksum\n").toFile();
        // Drops the outer folder, not the file, so the controller has to descend into sub to find
        // the first file.
        drop(dir.resolve("folder").toFile());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> main.controller.hashingFinished);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        FxToolkit.cleanupApplication(main);
    }

    @Test
    void startOpensWindowDeletesStaleUpdaterAndChecksQuietly() throws Exception {
        assertEquals(Main.NAME, main.stage.getTitle());
        assertEquals(1, main.stage.getIcons().size());
        assertTrue(main.stage.isShowing());
        // The startup check is quiet: no dialog may be open once it has found the same version.
        assertNull(fx(MainTest::openDialog));
        assertFalse(Files.exists(Path.of("Updater.jar")));
    }

    @Test
    void droppedFolderIsHashedThroughItsFirstFileAndEmptyFoldersAndDropsWhileHashingAreIgnored() throws Exception {
        assertEquals(sample.getPath(), this.<TextField>node("fieldFile").getText());
        assertEquals(MD5, this.<TextField>node("fieldMD5").getText());
        assertEquals(SHA1, this.<TextField>node("fieldSHA1").getText());
        assertEquals(SHA256, this.<TextField>node("fieldSHA256").getText());
        assertEquals(SHA512, this.<TextField>node("fieldSHA512").getText());
        assertFalse(node("btnBrowse").isDisabled() || node("btnCopyAll").isDisabled());

        // With hashingFinished false the controller treats this drop as arriving mid-hashing and
        // ignores it; the flag is set back at once so later tests see an idle controller.
        main.controller.hashingFinished = false;
        drop(Files.writeString(dir.resolve("other.txt"), "other").toFile());
        main.controller.hashingFinished = true;
        assertEquals(sample.getPath(), this.<TextField>node("fieldFile").getText());

        // An empty folder has no file to hash, so both the flag and the shown path stay unchanged.
        drop(Files.createDirectories(dir.resolve("empty")).toFile());
        assertTrue(main.controller.hashingFinished);
        assertEquals(sample.getPath(), this.<TextField>node("fieldFile").getText());
    }

    @Test
    void untickHidesTheRowAndTickComputesItAgain() throws Exception {
        fx(() -> this.<CheckBox>node("chckbxMD5").fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !node("fieldMD5").isVisible() && !node("btnCopyMD5").isVisible());
        // Makes other.txt the current file, so sample's MD5 entered below matches none of the
        // shown checksums.
        drop(Files.writeString(dir.resolve("other.txt"), "other").toFile());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> main.controller.hashingFinished);
        fx(() -> this.<TextField>node("fieldVerify").setText(MD5));
        assertEquals("Hash does not match!", dialog(() -> this.<ButtonBase>node("btnVerify").fire(), ButtonType.OK));
        // Drops sample again so that re-ticking recomputes MD5 for it and later tests see its
        // checksums.
        drop(sample);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> main.controller.hashingFinished);
        fx(() -> this.<CheckBox>node("chckbxMD5").fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> node("fieldMD5").isVisible() && node("btnCopyMD5").isVisible()
                && MD5.equals(this.<TextField>node("fieldMD5").getText()));
    }

    @Test
    void copyPutsOneChecksumOnTheClipboard() throws Exception {
        assertEquals("SHA-1 checksum has been copied to clipboard", dialog(() -> this.<ButtonBase>node("btnCopySHA1").fire(), ButtonType.OK));
        assertEquals(SHA1, clipboard());
    }

    @Test
    void copyAllPutsTheTickedChecksumsOnTheClipboardAndNothingWhenNoneIsTicked() throws Exception {
        dialog(() -> this.<ButtonBase>node("btnCopyAll").fire(), ButtonType.OK);
        // One line per ticked algorithm in the order MD5, SHA-1, SHA-256, SHA-512, joined with \n,
        // then a signature line.
        assertEquals("MD5 Checksum: " + MD5 + "\nSHA-1 Checksum: " + SHA1 + "\nSHA-256 Checksum: " + SHA256
                + "\nSHA-512 Checksum: " + SHA512 + "\nGenerated by " + Main.NAME + " @ " + Main.WEBSITE, clipboard());

        List<String> rows = List.of("chckbxMD5", "chckbxSHA1", "chckbxSHA256", "chckbxSHA512");
        fx(() -> rows.forEach(id -> this.<CheckBox>node(id).setSelected(false)));
        // Seeds the clipboard so the final assertion proves that Copy All with nothing ticked
        // leaves it untouched.
        fx(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null));
        assertNoDialog(() -> this.<ButtonBase>node("btnCopyAll").fire());
        // Rows are ticked again before the assertion, so a failure does not leave them unticked
        // for other tests.
        fx(() -> rows.forEach(id -> this.<CheckBox>node(id).setSelected(true)));
        assertEquals("before", clipboard());
    }

    @Test
    void verifyComparesWithEveryChecksumAndIgnoresAnEmptyField() throws Exception {
        TextField field = node("fieldVerify");
        // Lower case proves that the comparison ignores case; the message names the algorithm that
        // matched.
        fx(() -> field.setText(SHA256.toLowerCase()));
        assertEquals("SHA-256 Hash matched.", dialog(() -> this.<ButtonBase>node("btnVerify").fire(), ButtonType.OK));
        // Dropping the first character shows that a near match still counts as a mismatch.
        fx(() -> field.setText(MD5.substring(1)));
        assertEquals("Hash does not match!", dialog(() -> this.<ButtonBase>node("btnVerify").fire(), ButtonType.OK));
        fx(() -> field.setText(""));
        assertNoDialog(() -> this.<ButtonBase>node("btnVerify").fire());
    }

    @Test
    void pastePutsTheClipboardIntoTheVerifyFieldAndClearEmptiesIt() throws Exception {
        fx(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(SHA1), null));
        fx(() -> this.<ButtonBase>node("btnPaste").fire());
        assertEquals(SHA1, this.<TextField>node("fieldVerify").getText());
        fx(() -> this.<ButtonBase>node("btnClear").fire());
        assertEquals("", this.<TextField>node("fieldVerify").getText());
    }

    @Test
    void aboutShowsNameAuthorAndWebsite() throws Exception {
        String about = dialog(() -> menuItem("aboutItem").fire(), ButtonType.OK);
        assertTrue(about.contains(Main.NAME) && about.contains(Main.AUTHOR) && about.contains(Main.WEBSITE), about);
    }

    @Test
    void updateCheckSaysCurrentForTheSameVersion() throws Exception {
        // Restarts at 2.2 because test order is not fixed and another test may have left 2.3 being
        // served.
        startServer("2.2", "pom.xml");
        assertEquals("Diese Version ist aktuell", dialog(() -> menuItem("updateItem").fire(), ButtonType.OK));
    }

    @Test
    void updateCheckReportsAnUnreachableServer() throws Exception {
        // Without a proxy host the request no longer goes to the local server, and the test
        // expects the unreachable message; later startServer calls set the property again.
        System.clearProperty("http.proxyHost");
        assertEquals("Update Server nicht erreichbar!", dialog(() -> menuItem("updateItem").fire(), ButtonType.OK));
    }

    @Test
    void newerVersionDownloadsTheUpdaterAndNoOffersItInTheVersionMenu() throws Exception {
        // Seeded random bytes make the download repeatable and comparable byte for byte.
        byte[] updater = new byte[100_000];
        new java.util.Random(1).nextBytes(updater);
        // Serves version 2.3 with the random file as the updater (id=0).
        startServer("2.3", Files.write(dir.resolve("served.jar"), updater).toString());
        // The version menu stays hidden until a newer version has been reported.
        assertFalse(menuItem("versionItem").getParentMenu().isVisible());
        // The updater is already on disk when the outdated dialog is answered with NO, as the next
        // assertion checks.
        assertTrue(dialog(() -> menuItem("updateItem").fire(), ButtonType.NO).contains("veraltet"));
        assertArrayEquals(updater, Files.readAllBytes(Path.of("Updater.jar")));
        Files.delete(Path.of("Updater.jar"));
        // No action: waits for the further dialog the update flow opens after NO and confirms it.
        dialog(null, ButtonType.OK);
        assertTrue(menuItem("versionItem").getParentMenu().isVisible());
        assertEquals("Version: 2.3", menuItem("versionItem").getText());
    }

    @Test
    void linksOpenTheWebsiteAndTheProVersionThroughRundll32() throws Exception {
        // The test waits for this log in the working directory to gain one line per opened link,
        // in firing order.
        Path log = Path.of("rundll32.log");
        Files.deleteIfExists(log);
        fx(() -> menuItem("websiteItem").fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(log) && Files.readAllLines(log).size() == 1);
        fx(() -> this.<ButtonBase>node("lblProVersion").fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.readAllLines(log).size() == 2);
        assertEquals(List.of("rundll32 stand-in: open " + Main.WEBSITE, "rundll32 stand-in: open " + Main.WEBSITE_PROGRAM), Files.readAllLines(log));
        Files.delete(log);
    }

    /* startet den Update Server Ersatz aus stubs/ und richtet den HTTP Proxy der JVM auf ihn */
    static void startServer(String version, String updater) throws Exception {
        // Only one server runs at a time; the new one gets its own port.
        if (server != null) {
            server.destroy();
        }
        // Runs the single-file source with the same JDK's java launcher; port 0 lets the server
        // pick a free one, and pom.xml is served as the program file.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", "0", version, updater, "pom.xml").start();
        // readLine blocks until the server has printed its address, so the proxy is set only once
        // it listens.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1));
    }

    static void drop(File file) throws Exception {
        fx(() -> {
            // Builds a dragboard on a local clipboard through internal JavaFX classes, since no
            // real drag gesture takes place.
            Dragboard dragboard = DragboardHelper.createDragboard(com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(file));
            dragboard.setContent(content);
            // Fires DRAG_DROPPED straight at the root with COPY mode and zero coordinates,
            // skipping DRAG_OVER.
            Event.fireEvent(main.root, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
        });
    }

    /* führt die Aktion im FX Thread aus, beantwortet den Dialog, den sie öffnet, und gibt dessen Text zurück */
    static String dialog(Runnable action, ButtonType answer) throws Exception {
        // A null action lets the caller wait for a dialog that an earlier step opens.
        if (action != null) {
            // runLater rather than fx, so the test thread does not wait for an action that may not
            // return until the dialog is answered.
            Platform.runLater(action);
        }
        // Allows 20 seconds because update dialogs follow network requests.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> fx(MainTest::openDialog) != null);
        DialogPane pane = fx(MainTest::openDialog);
        // The window is taken before pressing, so its closing can be awaited.
        Window window = pane.getScene().getWindow();
        fx(() -> ((ButtonBase) pane.lookupButton(answer)).fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !window.isShowing());
        return pane.getContentText();
    }

    static void assertNoDialog(Runnable action) throws Exception {
        // waitForFxEvents lets the action run before checking that no dialog appeared.
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
        assertNull(fx(MainTest::openDialog));
    }

    static DialogPane openDialog() {
        // First showing window whose root is a DialogPane, or null if there is none.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    static String clipboard() throws Exception {
        return fx(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        // Runs the callable on the FX thread and waits up to 10 seconds; a failure surfaces as an
        // ExecutionException.
        return WaitForAsyncUtils.asyncFx(callable).get(10, TimeUnit.SECONDS);
    }

    static void fx(Runnable runnable) throws Exception {
        WaitForAsyncUtils.asyncFx(runnable).get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // Looks up by CSS id; the unchecked cast fails at the caller if the type is wrong, and an
        // absent id gives null.
        return (T) main.root.lookup("#" + id);
    }

    static MenuItem menuItem(String id) {
        // Menu items are not scene nodes, so lookup cannot reach them; this searches the direct
        // items of each menu and throws if the id is missing.
        return ((MenuBar) main.root.lookup("#menuBar")).getMenus().stream().map(Menu::getItems).flatMap(List::stream)
                .filter(item -> id.equals(item.getId())).findFirst().orElseThrow();
    }
}
