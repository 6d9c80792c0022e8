package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** 
 * Captures a collection of JComponent objects and allows you to set them to the same size
 * using setAllPreferredWidthToMax. You can add components one-by-one using
 * add, or you can capture them in a scan using the fromExistingContainer
 */
public class ComponentSizeFixer {
	
	/**
	 * ArrayDeque rejects null, so add(null) throws NullPointerException.
	 */
	private final Collection<JComponent> d_components = new ArrayDeque<JComponent>();
	public static final Class[] FROM_EXISTING_STD_INCLUDES = {JTextField.class, JButton.class, JComboBox.class};
	
	/** 
	 * Scan for JTextField, JButton and JComboBox using the FROM_EXISTING_STD_INCLUDES parameter
	 */
	public static ComponentSizeFixer fromExistingContainer(Container c) {
		return fromExistingContainer(c, FROM_EXISTING_STD_INCLUDES);
	}
	
	/**
	 * Pass array of Class objects to include
	 * @param c container to scan, including nested containers
	 * @param include eg, ComponentSizeFixer.FROM_EXISTING_STD_INCLUDES
	 * @return a fixer holding every matching component found
	 */
	public static ComponentSizeFixer fromExistingContainer(Container c, Class... include) {
		
		ComponentSizeFixer szFixer = new ComponentSizeFixer();

		Deque<Component> toUnpack = new ArrayDeque<Component>();
		// Only the children are queued; c itself is never collected, even if it matches.
		toUnpack.addAll(Arrays.asList(c.getComponents()));
		
		while (!toUnpack.isEmpty()) {
			
			// pop takes from the head while addAll appends at the tail, so the walk is
			// breadth-first.
			Component comp = toUnpack.pop();
			if (comp instanceof JComponent) {
				final JComponent jc = (JComponent)comp;
				if (Arrays.stream(include).anyMatch(ex -> ex.isInstance(jc))) {
					szFixer.add(jc);
				}
				
			}
			
			// Every JComponent is a Container, so matched components are searched too. For
			// example, a JComboBox's internal button can be collected as a JButton.
			if (comp instanceof Container) {
				toUnpack.addAll(Arrays.asList(((Container)comp).getComponents()));
			}
			
		}
		
		return szFixer;
		
	}
	
	public void add(JComponent comp) {
		d_components.add(comp);
	}
	
	public void setAllPreferredWidthToMax() {
		// With no components, max() is empty and getAsInt would throw.
		if (d_components.isEmpty()) return;
		// E.g. widths 80, 120 and 95 all become 120. Each component keeps its own height.
		int maxWidth = d_components.stream().mapToInt(c -> c.getPreferredSize().width).max().getAsInt();
		for (JComponent comp : d_components) {
			comp.setPreferredSize(new Dimension(maxWidth, comp.getPreferredSize().height));
		}
	}

}
