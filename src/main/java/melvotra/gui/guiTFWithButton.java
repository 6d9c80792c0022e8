/*
 * Wraps a guiTextField in a panel that can gain a square command button to its right, and forwards
 * modification tracking straight to that field. The constructors place the field in grid column 0,
 * where it stretches horizontally; setButtonCommand later adds the button in column 1, sized from
 * the field's preferred height. The nested commands each hold a target field: two call its copy
 * and paste, and the browse command fills it with the absolute path of a directory picked in a
 * chooser dialog.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

public class guiTFWithButton extends guiPanel {
    private static final long serialVersionUID = 4487263566734439158L;
    private final guiTextField d_tf;
    private CmdButton d_btn;

    public guiTFWithButton() {
        this(new guiTextField());
    }

    public guiTFWithButton(String text) {
        this(new guiTextField(text));
    }

    public guiTFWithButton(guiTextField textField) {
        d_tf = textField;
        setLayout(new GridBagLayout());
        // The field fills horizontally and anchors west, so it takes the spare width; the button
        // added later sits beside it in the next column.
        GridBagUtil.add(this, d_tf, 0, 0, 1, 1, 1, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);
    }

    public guiTextField getTextField() {
        return d_tf;
    }

    @Override
    public boolean isModified() {
        return d_tf.isModified();
    }

    @Override
    public void setModified(boolean modified) {
        d_tf.setModified(modified);
    }

    /**
     * Each call creates and adds a new button; d_btn only keeps the latest one.
     */
    public void setButtonCommand(Command cmd) {
        d_btn = new CmdButton(cmd);
        // Sizes come from the field's current preferred size: for a height of 20 the field grows
        // to 22 and the button becomes a 24 by 24 square, with the field's width unchanged.
        int h = (int) d_tf.getPreferredSize().getHeight();
        int w = (int) d_tf.getPreferredSize().getWidth();
        d_tf.setPreferredSize(new Dimension(w, h + 2));
        d_btn.setPreferredSize(new Dimension(h + 4, h + 4));
        // No fill and a zero weight keep the button at its preferred square size, so any spare
        // width stays with the field.
        GridBagUtil.add(this, d_btn, 1, 0, 1, 1, 1, 6, 0, 0, GridBagConstraints.NONE, 0.0, 1.0, GridBagConstraints.EAST);
    }

    public static class CopyCmd extends AbstractCommand {
        private final guiTextField d_target;
        
        public CopyCmd(guiTextField target) {
            super("", "graphics/Copy16.gif");
            d_target = target;
        }

        @Override
        public String helpText() {
            return "Copy to clipboard";
        }

        @Override
        public void execute() {
            d_target.copy();
        }
    }

    public static class PasteCmd extends AbstractCommand {
        private final guiTextField d_target;
        
        public PasteCmd(guiTextField target) {
            super("", "graphics/Paste16.gif");
            d_target = target;
        }

        @Override
        public String helpText() {
            return "Paste from clipboard";
        }

        @Override
        public void execute() {
            d_target.paste();
        }
    }

    public static class BrowseFileCmd extends AbstractCommand {
        protected guiTextField d_target;
        
        public BrowseFileCmd(guiTextField target) {
            super("", "/melvotra/gui/graphics/Open16.gif");
            d_target = target;
        }

        @Override
        public String helpText() {
            return "Browse for file";
        }

        @Override
        public void execute() {
            // Start from the current text, if any
            guiJFXDirectoryChooser chooser = 
                    new guiJFXDirectoryChooser(
                            d_target.getText().isEmpty() ? 
                                    null : d_target.getText(),
                            null);
            // Empty text passes null as the starting location, so the chooser opens where it
            // chooses; otherwise it starts from the current text.
            File f = chooser.showDirDialog();
            // A null result leaves the field's text as it was.
            if (f == null) return;
            d_target.setText(f.getAbsolutePath());
        };
    }
}
