package melvotra.scene3d.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import melvotra.Intl;
import melvotra.gui.Modifiable;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.util.CancelledException;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Button which allows a Material to be selected and displays the currently
 * selected material.
 *
 * @param <T> type of material to be edited
 */
public class MaterialButton<T extends IAdvancedMaterial> extends JButton implements Modifiable, IObservable, ActionListener {
    /**
     * Button whose face previews one material, or shows "<multiple>" text when the selection has
     * differing materials; a press opens d_editMaterial.
     */
    private static final long serialVersionUID = -2479171288856229693L;
    /**
     * Helper used to fire events.
     */
    private final ObservableProxy d_helper;
    /**
     * True if the material has been modified from its original value.
     */
    private boolean d_modified;
    /**
     * The current material, held through a weak reference.
     */
    private WeakReference<T> d_material;
    /**
     * The material shown is not the same over all selected objects.
     */
    private boolean d_multiple;
    private final EditMaterial<T> d_editMaterial;

    /**
     * Creates a new button which allows the material to be viewed and edited.
     *
     */
    public MaterialButton(EditMaterial<T> editMaterial) {
        super(Intl.intl("<multiple>"));

        d_editMaterial = editMaterial;

        // Narrow the side margins to 3 before measuring, so the size frozen on the next line
        // includes them.
        final Insets margin = getMargin();
        setMargin(new Insets(margin.top, 3, margin.bottom, 3));
        // Freezing the preferred size while the wider "<multiple>" text is set keeps the button
        // from resizing when it switches between text and icon.
        setPreferredSize(getPreferredSize());
        setText("");           // Preferred size is kept from the '<multiple>' text.

        guiUtil.initButton(this, (IAdvancedMaterial) null);

        d_helper = new ObservableProxy(this);
        d_modified = false;

        // Starts empty so getMaterial returns null. The button never keeps the material alive
        // itself; once nothing else refers to it, getMaterial returns null.
        d_material = new WeakReference<>(null);
        d_multiple = false;

        addActionListener(this);
    }

    @Override
    public void addObserver(IObserver observer, boolean weakRef) {
        d_helper.addObserver(observer, weakRef);
    }

    @Override
    public void deleteObserver(IObserver observer) {
        d_helper.deleteObserver(observer);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        if (d_modified == modified) {
            return;
        }

        d_modified = modified;

        // Observers hear only the change to modified; clearing the flag fires nothing.
        if (d_modified) {
            d_helper.setChanged(true);
        }
    }

    /**
     * Returns the current material assigned to this button.
     *
     * @return the current material, null if none, or null if multiple values
     */
    public T getMaterial() {
        return d_material.get();
    }

    /**
     * Sets the current material assigned to this button.
     *
     * @param tex new material to use
     */
    public void setMaterial(T tex) {
        set(tex, false);
    }

    /**
     * Returns true if multiple values are being managed by this button.
     *
     * @return if true the buttons displays <multiple>
     */
    public boolean isMultiple() {
        return d_multiple;
    }

    /**
     * Configures button to support multiple materials.
     */
    public void setMultiple() {
        set(null, true);
    }

    /**
     * Any real change of material or mode clears the modified flag, so setting a value from code
     * never counts as a user edit. Unchanged input does nothing.
     */
    private void set(T tex, boolean multiple) {
        if (!isDifferent(tex, multiple)) {
            return;
        }
        d_material = new WeakReference<>(tex);
        d_multiple = multiple;
        updateInfo();
        setModified(false);
        repaint();
    }

    /**
     * Materials are compared by identity, not equals. Leaving multiple mode always counts as a
     * change, even when tex is the current material.
     */
    private boolean isDifferent(T tex, boolean multiple) {
        if (multiple) {
            return !d_multiple;    // different unless already multiple
        } else {
            return d_multiple || getMaterial() != tex;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {    // button has been pressed
        // Null when in multiple mode or when the material has been collected.
        final T oldTex = d_material.get();
        try {
            final T newTex = d_editMaterial.edit(this, oldTex);
            if (isDifferent(newTex, false)) {
                // setMaterial clears the modified flag, so setModified(true) has to come after it;
                // the other order would leave the button unmodified and notify nobody.
                setMaterial(newTex);
                setModified(true);
            }
        } catch (CancelledException ce) {
            // User decided not to do this.
        }
    }

    protected void updateInfo() {
        if (isMultiple()) {
            setText(Intl.intl("<multiple>"));
            setToolTipText(null);
        } else {
            setText("");
            final T tex = getMaterial();
            guiUtil.initButton(this, tex);
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (d_multiple) {
            return;    // no icon is displayed
        }

        // Works on a copy so the clip set below does not leak into the caller's Graphics; the copy
        // is disposed in the finally.
        final Graphics scratchGraphics = ((g == null) ? null : g.create());
        if (scratchGraphics != null) {
            try {
                final Dimension size = getSize();
                final Insets insets = getInsets();
                // The smaller of the left and bottom insets is used on all four sides: left 3 and
                // bottom 5 give a clip from (3,3) of width-6 by height-6.
                final int inset = Math.min(insets.left, insets.bottom);
                scratchGraphics.setClip(inset, inset, size.width - inset * 2, size.height - inset * 2);
                guiUtil.paintComponent(this, scratchGraphics, getMaterial());
            } finally {
                scratchGraphics.dispose();
            }
        }
    }

    /**
     * Used to obtain a new material.
     *
     * @param <T> type of material to be obtained
     */
    public interface EditMaterial<T extends IAdvancedMaterial> {

        /**
         * Returns a possibly new material based upon the old one.
         *
         * @param button GUI context for editing material
         * @param oldMaterial the previous material
         * @return the new material
         * @throws CancelledException if user cancelled
         */
        public T edit(MaterialButton button, T oldMaterial) throws CancelledException;
    }
}
