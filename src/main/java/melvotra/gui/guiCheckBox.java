/*
 * Check box that records whether its selection has changed since the last setModified(false). When
 * built from a Command, it takes its label, icon, state and enabled flag from that command and
 * runs it on each click.
 */
package melvotra.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class guiCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = -8855337103564942758L;
    private Command d_command;
    private boolean d_modified;

    /**
     * Goes through this("") first so the margin and the modified flag are set before the command's
     * values are applied.
     */
    public guiCheckBox(Command cmd) {
        this("");
        d_command = cmd;
        setText(d_command.name());
        setIcon(d_command.icon());
        // setSelected fires an item state change, so a command that starts selected leaves the box
        // marked modified.
        setSelected(d_command.isSelected());
        setEnabled(d_command.isEnabled());
        addActionListener(new CmdListener());
        addChangeListener(new HelpListener());
    }

    /**
     * Leaves the margin unset and the modified flag at its default of false.
     */
    public guiCheckBox() {
    }
    
    public guiCheckBox(String text) {
        this(text, false /*isChecked*/);
    }
    
    public guiCheckBox(String text, boolean isChecked) {
        super(text, isChecked);
        setFont();
        d_modified = false;
        setMargin(new Insets(0, -2, 0, 0));
    }
    
    @Override
    protected void fireItemStateChanged(ItemEvent event) {
        // Any change of selection, from the user or from setSelected in code, sets the flag.
        d_modified = true;
        super.fireItemStateChanged(event);
    }

    @Override public boolean isModified() {
        return d_modified;
    }
    
    @Override public void setModified(boolean modified) {
        d_modified = modified;
    }

    private void setFont() {
        // do nothing - implement higher up if needed
    }

    /**
     * Meant for boxes built with a Command: it re-reads the command's status and copies its
     * enabled flag.
     */
    public void updateEnabled() {
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    /** Change listener that currently does nothing. */
    static class HelpListener implements ChangeListener {

        @Override public void stateChanged(ChangeEvent e) {
        }
    }

    static class CmdListener implements ActionListener {
        @Override public void actionPerformed(ActionEvent e) {
            // This listener is added by the Command constructor, where the event source is that
            // box itself.
            guiCheckBox item = (guiCheckBox) e.getSource();
            item.d_command.execute();
        }
    }

}
