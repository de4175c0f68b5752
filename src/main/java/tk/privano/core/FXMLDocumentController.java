/*
 * Drives the checksum window: it takes a file from the chooser or from a drag and drop, starts one
 * hashing action per algorithm, and lets the user copy results, compare a pasted hash and check
 * for updates. The hash strings live on the Main instance, which createHash fills and the copy and
 * verify handlers read, so setInstance must run before any handler fires. acceptFile ties the four
 * actions together with a shared CountDownLatch and the hashingFinished flag, keeping the browse
 * and copy-all buttons disabled and further drops ignored until the latch has been counted down
 * four times. Update checks and downloads run as JavaFX Tasks on daemon threads, with results and
 * failures handled in listeners.
 */
package tk.privano.core;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import tk.privano.panel.CreateHashAction;

public class FXMLDocumentController implements Initializable {

    /**
     * Application object that owns the stage, the hash strings and the updater file; set by
     * Main.start right after FXML loading and dereferenced by most handlers.
     */
    public Main instance;

    /**
     * Last file accepted for hashing; stays null until acceptFile reaches a non-directory.
     */
    public File openFile = null;
    /**
     * True while no hashing run is in progress; volatile because the latch-waiting background
     * thread resets it while the FX thread reads it in the drop handler.
     */
    public volatile boolean hashingFinished = true;
    /**
     * Path of the current file, starting as the user's home directory and replaced by acceptFile.
     */
    public String dateipfad = System.getProperty("user.home");

    /**
     * One action per algorithm, each bound to its own checkbox, result field, progress bar and
     * copy button; all four are built in initialize.
     */
    private CreateHashAction md5ChckbxAction, sha1ChckbxAction, sha256ChckbxAction, sha512ChckbxAction;

    @FXML
    private MenuBar menuBar;
    @FXML
    private Menu fileMenu;
    @FXML
    private Menu helpMenu;
    @FXML
    private MenuItem closeItem;
    @FXML
    private MenuItem aboutItem;
    /**
     * Disabled while an update download is underway and enabled again if the download or the
     * updater launch fails.
     */
    @FXML
    public MenuItem updateItem;
    
    /**
     * Made visible, with versionItem showing the newer version, when the user postpones an
     * available update.
     */
    @FXML
    private Menu versionMenu;
    @FXML
    private MenuItem versionItem;
    
    @FXML
    private Label lblFile;
    @FXML
    private TextField fieldFile;
    @FXML
    private Button btnBrowse;

    @FXML
    private Label lblMD5;
    @FXML
    private CheckBox chckbxMD5;
    @FXML
    private TextField fieldMD5;
    @FXML
    private ProgressBar progressBarMD5;
    @FXML
    private Button btnCopyMD5;

    @FXML
    private Label lblSHA1;
    @FXML
    private CheckBox chckbxSHA1;
    @FXML
    private TextField fieldSHA1;
    @FXML
    private ProgressBar progressBarSHA1;
    @FXML
    private Button btnCopySHA1;

    @FXML
    private Label lblSHA256;
    @FXML
    private CheckBox chckbxSHA256;
    @FXML
    private TextField fieldSHA256;
    @FXML
    private ProgressBar progressBarSHA256;
    @FXML
    private Button btnCopySHA256;

    @FXML
    private Label lblSHA512;
    @FXML
    private CheckBox chckbxSHA512;
    @FXML
    private TextField fieldSHA512;
    @FXML
    private ProgressBar progressBarSHA512;
    @FXML
    private Button btnCopySHA512;

    @FXML
    private Button btnCopyAll;
    
    @FXML
    private TextField fieldVerify;
    @FXML
    private Label lblVerifyHash;
    @FXML
    private Label lblVerifyInfo;
    @FXML
    private Button btnVerify;
    @FXML
    private Button btnPaste;
    @FXML
    private Button btnClear;
    @FXML
    private Hyperlink lblProVersion;
    @FXML
    private MenuItem websiteItem;

    
    
    public void setInstance(Main instance) {
    	this.instance = instance;
    }

    /**
     * Runs after FXML injection, so the controls passed here are already set; the algorithm names
     * are ones MessageDigest accepts and that Main.createHash stores by name.
     */
    public void initialize(URL url, ResourceBundle rb) {
        md5ChckbxAction = new CreateHashAction("MD5", this, chckbxMD5, fieldMD5, progressBarMD5, btnCopyMD5);
        sha1ChckbxAction = new CreateHashAction("SHA-1", this, chckbxSHA1, fieldSHA1, progressBarSHA1, btnCopySHA1);
    	sha256ChckbxAction = new CreateHashAction("SHA-256", this, chckbxSHA256, fieldSHA256, progressBarSHA256, btnCopySHA256);
    	sha512ChckbxAction = new CreateHashAction("SHA-512", this, chckbxSHA512, fieldSHA512, progressBarSHA512, btnCopySHA512);
    }

    
    /*
     * Datei Suchen button
     */
    @FXML
    private void handleBrowseAction(ActionEvent event) {

        FileChooser explorer = new FileChooser();
        // Opens in the Desktop folder under the user's home when that folder exists; otherwise the
        // chooser keeps its default directory.
        File desktop = new File(System.getProperty("user.home") + File.separator + "Desktop");
        if (desktop.isDirectory()) {
            explorer.setInitialDirectory(desktop);
        }
        File file = explorer.showOpenDialog(instance.stage);

        // showOpenDialog returns null when the dialog is cancelled, and then nothing changes.
        if(file !=null) {
        	acceptFile(file);
        }
        
    }

    
    /*
     * Checksum erstellen
     */
    @FXML
    private void handleChckbxAction(ActionEvent event) {

        // Only the action whose checkbox raised the event is restarted; the source is compared by
        // identity.
        if (event.getSource() == chckbxMD5) {
            md5ChckbxAction.restart();
        }
        if (event.getSource() == chckbxSHA1) {
            sha1ChckbxAction.restart();
        }
        if (event.getSource() == chckbxSHA256) {
            sha256ChckbxAction.restart();
        }
        if (event.getSource() == chckbxSHA512) {
            sha512ChckbxAction.restart();
        }

    }

    @FXML
    private void handleCopyAction(ActionEvent event) {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection con = null;
        String type = "";

        // The button that fired picks which stored hash string goes to the system clipboard and
        // which algorithm name the confirmation shows.
        if (event.getSource() == btnCopyMD5) {
            con = new StringSelection(instance.md5);
            type = "MD5";
        }
        if (event.getSource() == btnCopySHA1) {
            con = new StringSelection(instance.sha1);
            type = "SHA-1";
        }
        if (event.getSource() == btnCopySHA256) {
            con = new StringSelection(instance.sha256);
            type = "SHA-256";
        }
        if (event.getSource() == btnCopySHA512) {
            con = new StringSelection(instance.sha512);
            type = "SHA-512";
        }

        // Uses the AWT system clipboard; a null owner means no notice arrives when another program
        // replaces the contents.
        clipboard.setContents(con, null);

        new Alert(Alert.AlertType.INFORMATION, type + " checksum has been copied to clipboard", ButtonType.OK).showAndWait();
    }

    @FXML
    private void handleCopyAllAction(ActionEvent event) {

        // Builds one line per checked algorithm; for example, with only MD5 and SHA-256 checked
        // the text is two checksum lines followed by the footer line.
        String gesamt = "";
        if (chckbxMD5.isSelected()) {
            gesamt += "MD5 Checksum: " + instance.md5 + "\n";
        }
        if (chckbxSHA1.isSelected()) {
            gesamt += "SHA-1 Checksum: " + instance.sha1 + "\n";
        }
        if (chckbxSHA256.isSelected()) {
            gesamt += "SHA-256 Checksum: " + instance.sha256 + "\n";
        }
        if (chckbxSHA512.isSelected()) {
            gesamt += "SHA-512 Checksum: " + instance.sha512 + "\n";
        }
        // With no checkbox selected, nothing is copied and no dialog appears.
        if (!gesamt.equals("")) {

            gesamt += "Generated by " + Main.NAME + " @ " + Main.WEBSITE;

            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection con = new StringSelection(gesamt);
            clipboard.setContents(con, null);

            new Alert(Alert.AlertType.INFORMATION, "All selected checksums have been copied to clipboard", ButtonType.OK).showAndWait();

        }

    }
    
    @FXML
    private void handleVerifyAction(ActionEvent event){
        String hash = fieldVerify.getText();
        // An empty field does nothing and shows no dialog.
        if(!hash.isEmpty()){
        	String match = "";
        	// Checks MD5, SHA-1, SHA-256 and then SHA-512, reporting only the first match. The
        	// comparison ignores case, so a lowercase pasted hash matches the uppercase hex from
        	// Main.createHash. Cleared hashes are empty strings, which a non-empty input never
        	// equals.
        	if(instance.md5 != null && instance.md5.equalsIgnoreCase(hash)){
        		match = "MD5 Hash matched.";
        	} else if(instance.sha1 != null && instance.sha1.equalsIgnoreCase(hash)){
        		match = "SHA-1 Hash matched.";
        	} else if(instance.sha256 != null && instance.sha256.equalsIgnoreCase(hash)){
        		match = "SHA-256 Hash matched.";
        	} else if(instance.sha512 != null && instance.sha512.equalsIgnoreCase(hash)){
        		match = "SHA-512 Hash matched.";
        	}
        	
        	if(!match.isEmpty()){
        		Alert alert = new Alert(Alert.AlertType.INFORMATION, match, ButtonType.OK);
        		alert.setHeaderText("Matched");
        	    alert.showAndWait();
        	} else {
        		Alert alert = new Alert(Alert.AlertType.WARNING, "Hash does not match!", ButtonType.OK);
        		alert.setHeaderText("Not match");
        	    alert.showAndWait();
        	}
        	
        }
    }

    @FXML
    private void handlePasteAction(ActionEvent event){
    	
        Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transfer = sysClip.getContents(null);
        String clip = null;

        try {
            // Only text content is taken; if the clipboard holds no string flavor or reading
            // fails, clip stays null and the field keeps its text.
            clip = (String) transfer.getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
        }

        if (clip != null) {
            fieldVerify.setText(clip);
        }

    }
    
    @FXML
    private void handleClearAction(ActionEvent event){
        fieldVerify.setText("");
    }

    @FXML
    private void handleVersionAction(ActionEvent event) {
        // Launches the updater and quits only if the launch succeeded; on IOException the window
        // stays open and shows an error.
        try {
            Update.update(instance.updater);
            Platform.exit();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Updater konnte nicht gestartet werden!", ButtonType.OK);
            alert.setTitle("Fehler");
            alert.showAndWait();
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
    	Platform.exit();
    }

    @FXML
    private void handleUpdateAction(ActionEvent event) {
        update(true);
    }

    /**
     * manuell is true for menu-triggered checks, and only then do an up-to-date result or a
     * failure caught while reading the result produce a dialog. The start-up call passes false so
     * that it stays silent when no update exists.
     */
    public void update(boolean manuell) {

        Task updateAvailableTask = new Task() {
            @Override
            protected Boolean call() throws Exception {
                return Update.available();
            }
        };

        // Fires when the availability task fails: an UnknownHostException gets a
        // server-unreachable message and any other failure gets the stack-trace dialog. This
        // listener reports whatever the value of manuell.
        updateAvailableTask.exceptionProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object oldValue, Object newValue) {

                if (ov.getValue() instanceof UnknownHostException) {

                    Alert alert = new Alert(Alert.AlertType.ERROR, "Update Server nicht erreichbar!", ButtonType.OK);
                    alert.setHeaderText("Update Server Fehler");
                    alert.showAndWait();

                } else {
                    Ausgabe.showError((Exception) ov.getValue());
                }
            }
        });

        // Runs on the FX thread after Update.available() has returned, so get() yields the Boolean
        // result without waiting.
        updateAvailableTask.setOnSucceeded((Event t) -> {

            try {

                if ((boolean) updateAvailableTask.get()) {

                    // Blocks a second manual check while the download is running.
                    updateItem.setDisable(true);

                    Task updateDownloadTask = new Task() {
                        @Override
                        protected Void call() throws Exception {
                            Update.download(instance.updater);
                            return null;
                        }
                    };

                    // On a download failure the menu item is made usable again before the error is
                    // shown.
                    updateDownloadTask.exceptionProperty().addListener(new ChangeListener() {
                        @Override
                        public void changed(ObservableValue ov, Object oldValue, Object newValue) {

                            updateItem.setDisable(false);

                            if (ov.getValue() instanceof UnknownHostException) {

                                Alert alert = new Alert(Alert.AlertType.ERROR, "Update Server nicht erreichbar!", ButtonType.OK);
                                alert.setHeaderText("Update Server Fehler");
                                alert.showAndWait();

                            } else {
                                Ausgabe.showError((Exception) ov.getValue());
                            }
                        }
                    });

                    // The confirmation appears only after the download has finished, so choosing
                    // Yes can launch the updater at once.
                    updateDownloadTask.setOnSucceeded((Event event) -> {

                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Diese Version ist veraltet. Möchten sie das Update jetzt durchführen?", ButtonType.NO, ButtonType.YES);
                        alert.setHeaderText("Update");
                        Optional<ButtonType> auswahl = alert.showAndWait();

                        // The answer is compared by reference with the standard YES constant.
                        if (auswahl.get() == ButtonType.YES) {

                            try {
                                Update.update(instance.updater);

                                Platform.exit();

                            } catch (IOException ex) {
                                updateItem.setDisable(false);
                                Ausgabe.showError(ex);
                            }

                        } else {
                        	// Declining keeps the update reachable through the version menu, which
                        	// now shows the newer version.
                        	versionItem.setText("Version: " + Update.aktVersion);
                            versionMenu.setVisible(true);
                        	alert = new Alert(Alert.AlertType.INFORMATION, "Wenn sie das Update später durchführen möchten klicken sie oben in der Menü Leiste!", ButtonType.OK);
                            alert.setHeaderText("Update");
                            alert.showAndWait();
                        }

                    });

                    // Daemon threads do not keep the JVM alive, so a running check or download
                    // does not hold up Platform.exit.
                    Thread updateDownloadThread = new Thread(updateDownloadTask);
                    updateDownloadThread.setDaemon(true);
                    updateDownloadThread.start();

                } else {

                    if (manuell) {

                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Diese Version ist aktuell", ButtonType.OK);
                        alert.setHeaderText("Update");
                        alert.showAndWait();

                    }

                }

            } catch (InterruptedException | ExecutionException ex) {

                // Failures reaching this point are always logged but shown to the user only for
                // manual checks.
                if (manuell) {

                    ex.printStackTrace();
                    if (ex instanceof UnknownHostException) {

                        Alert alert = new Alert(Alert.AlertType.ERROR, "Update Server nicht erreichbar!", ButtonType.OK);
                        alert.setHeaderText("Update Server Fehler");
                        alert.showAndWait();

                    } else {
                        Ausgabe.showError(ex);
                    }
                }

                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

        });

        Thread updateAvailableThread = new Thread(updateAvailableTask);
        updateAvailableThread.setDaemon(true);
        updateAvailableThread.start();
    }

    
    /*
     * Datei in TextFeld setzen wenn Hash Erstellungen Freigegeben sind
     */
    private void acceptFile(File file) {
        // Set first so that the drop handler ignores further drops while this method and the
        // hashing run.
        hashingFinished = false;

        // A directory is replaced by the first entry listFiles returns, repeating until a plain
        // file is reached; for example, a folder whose first entry is a subfolder holding a.txt
        // ends at a.txt. An empty or unreadable folder resets the flag and leaves the current file
        // and hashes untouched.
        while (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                hashingFinished = true;
                return;
            }
            file = files[0];
        }

        // Old results are cleared before the new run, so copy and verify never use hashes of the
        // previous file.
        instance.md5 = instance.sha1 = instance.sha256 = instance.sha512 = "";

        openFile = file;
        dateipfad = openFile.getPath();
        fieldFile.setText(dateipfad);

        btnBrowse.setDisable(true);
        btnCopyAll.setDisable(true);
        // The latch starts at four, one count per algorithm action, and each action receives it
        // before restarting.
        CountDownLatch latch = new CountDownLatch(4);
        md5ChckbxAction.setLatch(latch).restart();
        sha1ChckbxAction.setLatch(latch).restart();
        sha256ChckbxAction.setLatch(latch).restart();
        sha512ChckbxAction.setLatch(latch).restart();

        // Waits off the FX thread until the latch reaches zero, then re-enables the buttons
        // through Platform.runLater because controls may only be changed on the FX thread. If the
        // wait is interrupted, the buttons stay disabled and hashingFinished stays false.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            btnBrowse.setDisable(false);
                            btnCopyAll.setDisable(false);
                        }
                    });
                    hashingFinished = true;
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        
        th.setDaemon(true);
        th.start();
    }

    @FXML
    private void handleLinkAction(ActionEvent event) {

        // The pro-version link opens the program page and every other link opens the main website;
        // the URL is handed to rundll32's URL handler.
        String website = (event.getSource() == lblProVersion) ? Main.WEBSITE_PROGRAM : Main.WEBSITE;
        try {
            Runtime.getRuntime().exec("rundll32 url.dll, FileProtocolHandler " + website);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void handleAboutAction(ActionEvent event) {

        // The platform line separator puts name, author and website on separate lines.
        String newline = System.getProperty("line.separator");

        Alert alert = new Alert(Alert.AlertType.INFORMATION, Main.NAME + newline + "Developed by: " + Main.AUTHOR + newline + Main.WEBSITE, ButtonType.OK);
        alert.setTitle("About");
        alert.setHeaderText(null);
        alert.setHeaderText("About " + Main.NAME);
        alert.showAndWait();

    }

    /*
     * Drag&Drop für Hash erstellung 
     */
    @FXML
    private void handleDragOverAction(DragEvent event) {
        // Accepting a transfer mode only when the dragboard holds files is what lets a drop happen
        // at all.
        if (event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    @FXML
    private void handleDragDroppedAction(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        // Only the first dropped file is used; while hashing is still running the drop is ignored
        // but still reported as completed.
        if (db.hasFiles()) {
            if (hashingFinished) {
                acceptFile(db.getFiles().get(0));
            }
            success = true;
        }
        event.setDropCompleted(success);
        event.consume();
    }
    
}
