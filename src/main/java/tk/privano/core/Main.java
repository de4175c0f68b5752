/*
 * Starts the JavaFX application and holds the state the controller shares: the stage, the four
 * hash strings and the updater file location. start removes any leftover Updater.jar in the
 * working directory, loads the FXML window, hands itself to the controller and then runs a silent
 * update check. createHash streams a file through a MessageDigest and stores the uppercase hex
 * result in the field for that algorithm, returning the same text.
 */
package tk.privano.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.xml.bind.DatatypeConverter;

public class Main extends Application {

	public Stage stage;
	public Parent root;
	public FXMLDocumentController controller;

	/**
	 * Written by createHash and reset to empty strings by the controller before each new file.
	 */
	public String md5 = "";
	public String sha1 = "";
	public String sha256 = "";
	public String sha512 = "";
	public static final double VERSION = 2.2;
	public static final String AUTHOR = "Jane Doe";
	public static final String NAME = "MD & SHA Checksum Utility " + VERSION;
	public static final String MAIL = "mailto:author@hashtool.example";
	public static final String WEBSITE = "http://hashtool.example/";
	public static final String WEBSITE_PROGRAM = "http://hashtool.example/programm.php?id=1";
	public static final String URL_UPDATER = "http://hashtool.example/downloads/download.php?id=0";
	public static final String URL_VERSION = "http://hashtool.example/downloads/version.php?id=1";
	public static final String URL_PROGRAM = "http://hashtool.example/downloads/download.php?id=1";

	/*
	 * Temp Speicher Ort für den Updater
	 */
	public File updater;

	@Override
	public void start(Stage stage) throws Exception {
		this.stage = stage;

		// Updater location in the working directory; a copy left from an earlier run is deleted
		// before the window loads.
		updater = new File(System.getProperty("user.dir") + File.separator + "Updater.jar");

		if (updater.exists()) {
			updater.delete();
		}

		//FXML Datei Laden
		FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
		root = loader.load();
		controller = loader.getController();

		// Must come before stage.show, since handlers reachable after showing dereference the
		// controller's instance field.
		controller.setInstance(this); 

		stage.setTitle(NAME);
		stage.getIcons().add(new Image("tk/privano/images/icon.png"));

		Scene scene = new Scene(root);
		stage.setScene(scene);
		stage.show();

		// false keeps the start-up check silent when no update exists.
		controller.update(false);
	}

	public static void main(String[] args) {
		launch(args);
	}

	/*
	 * erstellt den MD5 oder SHA Hash mit 8 KB Puffer
	 */
	public String createHash(String type, File file) throws NoSuchAlgorithmException {

		// try-with-resources closes the stream on every path, including the error returns below.
		try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
			MessageDigest md = MessageDigest.getInstance(type);

			// Reads in 8192-byte chunks and feeds only len bytes of each, since the last read
			// usually fills the buffer only in part; for example, a 20000-byte file gives reads of
			// 8192, 8192 and 3616 bytes, then -1.
			byte[] buffer = new byte[8192];
			int len = input.read(buffer);

			while (len != -1) {
				md.update(buffer, 0, len);
				len = input.read(buffer);
			}

			String hash = DatatypeConverter.printHexBinary(md.digest());

			// Only these four names update a stored field; any other name MessageDigest accepts
			// still returns the hash without storing it.
			switch (type) {
            case "MD5":
            	md5 = hash;
                break;
            case "SHA-1":
            	sha1 = hash;
                break;
            case "SHA-256":
            	sha256 = hash;
                break;
            case "SHA-512":
            	sha512 = hash;
                break;
			}

			return hash;

		} catch (FileNotFoundException ex) {

			// For a file that cannot be opened, the returned text is the part of the exception
			// message between the first parentheses instead of a hash; other I/O errors return the
			// whole message.
			String s = ex.getMessage();
			return s.substring(s.indexOf("(") + 1, s.indexOf(")"));

		} catch (IOException ex) {
			return ex.getMessage();
		}

	}

}
