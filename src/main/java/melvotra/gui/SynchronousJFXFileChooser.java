/*
 * Shows a JavaFX FileChooser from Swing code and hands back the chosen file or files as a plain
 * return value, much like Swing's JFileChooser. Each call wraps the factory call and the chosen
 * show method in a Callable, then runs it through SynchronousJFXCaller with a timeout. Any
 * exception from that call is printed, reported in a Swing error dialog and turned into a null
 * result.
 */
package melvotra.gui;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.embed.swing.JFXPanel;
import javafx.stage.FileChooser;

import javax.swing.JOptionPane;

import melvotra.Intl;

/**
 * This helper class presents the JavaFX file chooser in a manner that is similar to how Swing's
 * JFileChooser is used.
 */
public class SynchronousJFXFileChooser
{
    /**
     * Called inside each task, so every dialog gets a chooser newly built by the caller's setup
     * code.
     */
    private final Supplier<FileChooser> fileChooserFactory;
    
    static
    {
        // Creating a JFXPanel starts the JavaFX runtime, which must be running before any
        // FileChooser is built; the static block does this once, when the class is first
        // initialized.
        new JFXPanel();
    }

    public SynchronousJFXFileChooser(Supplier<FileChooser> fileChooserFactory)
    {
        this.fileChooserFactory = fileChooserFactory;
    }

    public <T> T showDialog(Function<FileChooser, T> method)
    {
        // Passes a timeout of one second to SynchronousJFXCaller.call.
        return showDialog(method, 1L, TimeUnit.SECONDS);
    }

    public <T> T showDialog(Function<FileChooser, T> method, long timeout, TimeUnit unit)
    {
        // The chooser is created in the same task as the show call, so both run under
        // SynchronousJFXCaller's control rather than directly on the calling thread.
        Callable<T> task = () -> {
            FileChooser chooser = fileChooserFactory.get();
            return method.apply(chooser);
        };

        SynchronousJFXCaller<T> caller = new SynchronousJFXCaller<>(task);

        try
        {
            return caller.call(timeout, unit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(guiUtil.getActiveWindow(),
                    ex.getLocalizedMessage(),
                    Intl.intl("File Chooser Error"),
                    JOptionPane.ERROR_MESSAGE);

            // The show methods also return null when the user cancels, so callers cannot tell a
            // failure from a cancel by the result alone.
            return null;
        }
    }

    public File showOpenDialog()
    {
        // A null owner leaves the dialog without a JavaFX owner window; the result is null when
        // nothing is chosen.
        return showDialog(chooser -> chooser.showOpenDialog(null));
    }

    public File showSaveDialog()
    {
        return showDialog(chooser -> chooser.showSaveDialog(null));
    }
    
    public List<File> showOpenMultipleDialog()
    {
        return showDialog(chooser -> chooser.showOpenMultipleDialog(null));
    }
}
