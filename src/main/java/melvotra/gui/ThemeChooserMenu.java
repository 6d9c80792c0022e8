/*
 * Builds a menu of look-and-feel choices and holds the UIManager key overrides used for some of
 * them. Each entry is a ThemeAction that starts checked only if its class name matches the
 * installed look and feel. Selecting it stores the class name as the Theme.LaFPackageName
 * preference and tells the user the change applies after a restart. updateUIKeys is separate from
 * the menu: given a look-and-feel class name, it writes shared and theme-specific defaults into
 * UIManager.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import melvotra.Intl;

public class ThemeChooserMenu extends guiMenu {

    public ThemeChooserMenu(String menuName) {
        super(menuName);
        init();
    }

    private static class ThemeAction
            extends BooleanAction
    {
        private static final long serialVersionUID = 1L;

        public ThemeAction(String lafClassName, String displayName)
        {
            // The listener writes the preference on every toggle, whether sel is true or false,
            // but shows the restart notice only when the entry becomes selected. The look and feel
            // is never switched while the application is running.
            super(displayName, lafClassName.equals(UIManager.getLookAndFeel().getClass().getName()), null, sel ->
            {
                try
                {
                    Application app = Application.getApp();
                    // Without an application instance the preference is not saved.
                    if (app != null)
                        app.setPreference("Theme.LaFPackageName", lafClassName);

                    if (sel)
                        JOptionPane.showMessageDialog(app.getMainFrame(),
                                Intl.intl("Theme changes will be applied when the application is restarted"));
                }
                catch (Exception e)
                {
                    // Errors are only printed, so the menu stays usable afterward.
                    e.printStackTrace();
                }
            });
        }
    }

    private void init()
    {
        List<ThemeAction> actions = new ArrayList<>();

        // Only these two entries are offered; the FlatDarkLaf case handled in updateUIKeys has no
        // menu entry here.
        actions.add(new ThemeAction("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", Intl.intl("Classic")));
        actions.add(new ThemeAction("com.formdev.flatlaf.FlatLightLaf", Intl.intl("Light")));

        guiUtil.addMEMenuItems(this, actions);
    }
    
    private static void applyGeneralThemeChanges()
    {
        // UIManager.put writes to the developer defaults. These take precedence over the look and
        // feel's own defaults and affect components whose UI is installed afterward.
        UIManager.put("ToolBar.hoverButtonGroupBackground", false);
        UIManager.put("Popup.dropShadowPainted", false);
        UIManager.put("EditorPane.margin", false);
        // Alpha 0 makes this colour fully transparent.
        UIManager.put("MenuItem.checkBackground", new Color(0, 0, 0, 0));
        UIManager.put("TabbedPane.showTabSeparators", true);
        UIManager.put("TabbedPane.tabSeparatorsFullHeight", true);
    }
    
    private static void updateLightTheme()
    {
        applyGeneralThemeChanges();
        
        // Grid lines are turned on in both directions and drawn in the grey 177,177,177 set below.
        UIManager.put("Table.showHorizontalLines", true);
        UIManager.put("Table.showVerticalLines", true);

        UIManager.put("Table.gridColor", new Color(177, 177, 177));
        UIManager.put("Table.foreground", new Color(0, 0, 0));
        UIManager.put("Table.selectionForeground", new Color(0, 0, 0));
        // The same selection pair, black text on RGB 145,201,247, is repeated for tables, menus,
        // trees, text components, lists and combo boxes, so selection looks alike across these
        // component types.
        UIManager.put("Table.selectionBackground", new Color(145, 201, 247));

        UIManager.put("TableHeader.separatorColor", new Color(177, 177, 177));
        UIManager.put("TableHeader.bottomSeparatorColor", new Color(177, 177, 177));

        UIManager.put("MenuBar.foreground", new Color(0, 0, 0));
        UIManager.put("MenuBar.selectionForeground", new Color(0, 0, 0));
        // Menu bar selection uses plain grey 200,200,200 instead of the shared selection colour.
        UIManager.put("MenuBar.selectionBackground", new Color(200, 200, 200));
        UIManager.put("MenuBar.underlineSelectionColor", new Color(255, 255, 255));
        UIManager.put("Menu.foreground", new Color(0, 0, 0));
        UIManager.put("Menu.selectionForeground", new Color(0, 0, 0));
        UIManager.put("Menu.selectionBackground", new Color(145, 201, 247));
        UIManager.put("MenuItem.foreground", new Color(0, 0, 0));
        UIManager.put("MenuItem.selectionForeground", new Color(0, 0, 0));
        UIManager.put("MenuItem.selectionBackground", new Color(145, 201, 247));
        UIManager.put("CheckBoxMenuItem.foreground", new Color(0, 0, 0));
        UIManager.put("CheckBoxMenuItem.selectionForeground", new Color(0, 0, 0));
        UIManager.put("CheckBoxMenuItem.selectionBackground", new Color(145, 201, 247));
        UIManager.put("RadioButtonMenuItem.foreground", new Color(0, 0, 0));
        UIManager.put("RadioButtonMenuItem.selectionForeground", new Color(0, 0, 0));
        UIManager.put("RadioButtonMenuItem.selectionBackground", new Color(145, 201, 247));

        UIManager.put("Tree.textForeground", new Color(0, 0, 0));
        UIManager.put("Tree.selectionForeground", new Color(0, 0, 0));
        UIManager.put("Tree.selectionBackground", new Color(145, 201, 247));

        UIManager.put("Textfield.foreground", new Color(0, 0, 0));
        UIManager.put("TextField.selectionForeground", new Color(0, 0, 0));
        UIManager.put("TextField.selectionBackground", new Color(145, 201, 247));
        UIManager.put("FormattedTextfield.foreground", new Color(0, 0, 0));
        UIManager.put("FormattedTextField.selectionForeground", new Color(0, 0, 0));
        UIManager.put("FormattedTextField.selectionBackground", new Color(145, 201, 247));
        UIManager.put("TextArea.foreground", new Color(0, 0, 0));
        UIManager.put("TextArea.selectionForeground", new Color(0, 0, 0));
        UIManager.put("TextArea.selectionBackground", new Color(145, 201, 247));

        UIManager.put("List.foreground", new Color(0, 0, 0));
        UIManager.put("List.selectionForeground", new Color(0, 0, 0));
        UIManager.put("List.selectionBackground", new Color(145, 201, 247));

        UIManager.put("ComboBox.foreground", new Color(0, 0, 0));
        UIManager.put("ComboBox.selectionForeground", new Color(0, 0, 0));
        UIManager.put("ComboBox.selectionBackground", new Color(145, 201, 247));
    }
    
    private static void updateDarkTheme()
    {
        // Only the shared overrides apply here, so the dark look and feel keeps its own colours.
        applyGeneralThemeChanges();
    }

    public static void updateUIKeys(String lafName)
    {
        // Class names not listed, such as the Windows look and feel, leave UIManager untouched. A
        // null name throws NullPointerException, because a switch on a String dereferences it.
        switch (lafName)
        {
            case "com.formdev.flatlaf.FlatLightLaf":
                updateLightTheme();
                break;
            case "com.formdev.flatlaf.FlatDarkLaf":
                updateDarkTheme();
                break;
        }
    }
}
