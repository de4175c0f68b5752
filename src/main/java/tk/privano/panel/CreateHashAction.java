/*
 * Computes one hash of the controller's open file on a background JavaFX Service and shows it in a
 * text field. The constructor binds the field's text to the service message, so each updateMessage
 * call appears in the field. It also binds the checkbox to be disabled while the service runs. An
 * optional latch, set with setLatch, is counted down after a run so a caller can wait for several
 * services.
 */
package tk.privano.panel;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;

import tk.privano.core.Ausgabe;
import tk.privano.core.FXMLDocumentController;

public class CreateHashAction extends Service<Void> {

    private FXMLDocumentController instance;
    private String typ;
    private CheckBox chckbx;
    private ProgressBar progressBar;
    private TextField textField;
    private Button btnCopy;
    private CountDownLatch latch;

    public CreateHashAction(final String typ, FXMLDocumentController instance, final CheckBox chckbx, final TextField textField, final ProgressBar progressBar, final Button btnCopy) {
        this.typ = typ;
        this.chckbx = chckbx;
        this.progressBar = progressBar;
        this.textField = textField;
        this.btnCopy = btnCopy;
        this.instance = instance;
        setProperties();
    }

    private void setProperties() {
        this.textField.textProperty().unbind();
        this.textField.textProperty().bind(this.messageProperty());
        this.chckbx.disableProperty().unbind();
        this.chckbx.disableProperty().bind(this.runningProperty());
    }

    public Service<Void> setLatch(CountDownLatch latch) {
        this.latch = latch;
        return this;
    }

    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // call() runs off the FX thread, so every control change goes through
                // Platform.runLater. The progress bar and copy button show only when the box is
                // checked.
                Platform.runLater(() -> {
                    textField.setVisible(false);
                    progressBar.setVisible(chckbx.isSelected());
                    btnCopy.setVisible(chckbx.isSelected());
                });
                if (chckbx.isSelected() && instance.openFile != null) {
                    Platform.runLater(() -> {
                        btnCopy.setDisable(true);
                        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                    });
                    // Blanks the field before a hash that may take long to compute.
                    updateMessage("");
                    try {
                        String hash = instance.instance.createHash(typ, instance.openFile);
                        updateMessage(hash); // Triggert vom messageProperty.
                    } catch (NoSuchAlgorithmException ex) {
                        // On an unknown algorithm the message stays empty, and the cleanup below
                        // still runs.
                        Ausgabe.showError(ex);
                    }
                    Platform.runLater(() -> {
                        progressBar.setProgress(0);
                        textField.setVisible(true);
                        progressBar.setVisible(false);
                        btnCopy.setDisable(false);
                    });
                }
                // The latch is counted down even when the box is unchecked or no file is open, so
                // a waiting caller is still released. Setting it to null stops a restart from
                // counting the same latch twice.
                if (latch != null) {
                    latch.countDown();
                    latch = null;
                }
                return null;
            }
        };
    }

}
