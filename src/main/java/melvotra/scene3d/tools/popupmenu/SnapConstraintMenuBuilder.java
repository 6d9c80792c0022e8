/*
 * Builds one group of mutually exclusive popup menu choices, one per labelled constraint
 * generator, and also lets a caller cycle the tool through the same generators. Each menu action
 * compares the tool's current generator with its own when created, and selecting it installs that
 * generator on the tool and repaints the surface. The order of d_constraints sets both the menu
 * order and the order in which toggleCurrentConstraint steps.
 */
package melvotra.scene3d.tools.popupmenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import melvotra.gui.BooleanAction;
import melvotra.gui.MenuBuilder;
import melvotra.scene3d.tools.IAdvancedTool;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class SnapConstraintMenuBuilder implements IPopupMenuBuilder {
    /**
     * Each pair holds a label object, shown through toString, and the generator it selects.
     */
    public final List<Pair<Object, IConstraintGen>> d_constraints;
    
    public SnapConstraintMenuBuilder(Pair<Object, IConstraintGen>... snapConstraints) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so entries cannot be
        // added or removed afterwards.
        d_constraints = Arrays.asList(snapConstraints);
    }
    
    public SnapConstraintMenuBuilder(Collection<Pair<Object, IConstraintGen>> snapConstraints) {
        // Copies the caller's collection, so later changes to that collection do not reach this
        // builder.
        d_constraints = new ArrayList(snapConstraints);
    }
    
    @Override
    public void buildMenu(IAdvancedTool tool, MenuBuilder menuBuilder) {
        //Generate snap constraint menu items and add them.
        final List<ConstraintAction> actions = new ArrayList(d_constraints.size());
        
        for(Pair<Object, IConstraintGen> constraint : d_constraints) {
            actions.add(new ConstraintAction(tool, constraint.v1.toString(), constraint.v2));
        }
        
        menuBuilder.addMutuallyExclusive(actions);   
    }
    
    protected static class ConstraintAction extends BooleanAction {
        private static final long serialVersionUID = -7014485830040692107L;
        
        private final IAdvancedTool      d_tool;
        private final IConstraintGen d_constraint;
        
        public ConstraintAction(IAdvancedTool tool, String name, IConstraintGen constraint) {
            // The selected flag comes from theUtil.equal between the tool's current generator and
            // this action's generator.
            super(name, theUtil.equal(tool.getConstraintGen(), constraint));
            d_tool = tool;
            d_constraint = constraint;
        }

        @Override
        protected void stateChanged() {
            // Deselection does nothing here; only the newly selected action installs its
            // generator.
            if(isSelected()) {
                d_tool.setConstraintGen(d_constraint);
                d_tool.repaintSurface();
            }
        }
    }

    //Toggles the current constraint. 
    public boolean toggleCurrentConstraint(IAdvancedTool tool) {
        IConstraintGen currConstraint = tool.getConstraintGen();

        //Advance to the next constraint, wrapping around.
        for (int m = 0; m < d_constraints.size(); ++m) {
            if (currConstraint.equals(d_constraints.get(m).v2)) {
                // The modulo wraps the last entry back to the first: with three entries and a
                // match at index 2, (2 + 1) % 3 = 0.
                currConstraint = d_constraints.get((m + 1) % d_constraints.size()).v2;
                tool.setConstraintGen(currConstraint);
                tool.repaintSurface(); // Update current constraint display.

                return true;
            }
        }

        // Reached when the current generator matches no entry or the list is empty; the tool is
        // left unchanged.
        return false;
    }
}
