/*
 * Makes sure the game assets are installed, asking the user for a JAR when needed and repeating
 * after each failed import until one succeeds or the user cancels. The dialogs run on the Swing
 * event thread through invokeAndWait while the loop blocks the caller, so ensure must not be
 * called from the event dispatch thread.
 */
package desktop.assets;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class AssetSetup {
    /**
     * Returns true once assets are installed and false on cancel; a non-null selectedJar forces an
     * import even when assets are already valid.
     */
    public static boolean ensure(Path selectedJar) throws Exception {
        if (selectedJar == null && AssetStore.ready()) return true;
        while (true) {
            Path source = selectedJar;
            // Cleared so a failing preselected JAR is tried once and the next pass opens the
            // chooser instead of looping on it.
            selectedJar = null;
            if (source == null) {
                // A one-slot array carries the choice out of the lambda, since a captured local
                // cannot be reassigned.
                final Path[] picked = new Path[1];
                SwingUtilities.invokeAndWait(() -> {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setDialogTitle("Select your Diamond Rush Nokia N73 (240×320) JAR");
                    chooser.setFileFilter(new FileNameExtensionFilter("Original game JAR (*.jar)", "jar"));
                    chooser.setAccessory(new JLabel("<html>This build includes no game assets.<br>Select your original Nokia N73 game JAR.<br>Required assets will be copied locally.</html>"));
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                        picked[0] = chooser.getSelectedFile().toPath();
                });
                source = picked[0];
                // Cancelling or closing the chooser leaves the slot null, which ends the loop with
                // false.
                if (source == null) return false;
            }
            try {
                AssetStore.install(source);
                return true;
            } catch (IOException | SecurityException ex) {
                String message = ex.getMessage();
                // After the error dialog is dismissed the loop comes back to the chooser.
                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(null,
                        "Could not import this JAR. Select the supported Nokia N73 240×320 version.\n\n" + message,
                        "Game assets not imported", JOptionPane.ERROR_MESSAGE));
            }
        }
    }
}
