/*
 * Builds an editor for geometry-import material options. It shows check boxes for the merge,
 * transparency-color and DirectX-normal flags. When the PBR conversion property is offered, it
 * also shows a workflow combo and one conversion card for each combo item. init copies values from
 * an IPropertySet into the widgets and commit writes them back, and only the card for the selected
 * workflow is read or saved. Each card (PbrConversionPnl) holds one Source row per target PBR
 * channel. Each Source picks either a constant value or color, or an imported channel.
 */
package melvotra.cad.in;

import static melvotra.Intl.intl;
import static melvotra.cad.in.IGeomImportSession.DIRECTX_NORMALS;
import static melvotra.cad.in.IGeomImportSession.IGNORE_TRANSPARENCY_COLOR;
import static melvotra.cad.in.IGeomImportSession.REPLACE_IDENTICAL_MATERIALS;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.cad.in.MaterialPbrConversion.SrcInfo;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMatAttrs.Component;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.scene3d.geom.MatChannel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.theUtil;

public class MaterialPnl extends guiPanel implements IEditor<IPropertySet> {

	private static final long serialVersionUID = 766074330327519721L;

	/**
	 * Copy of the offered properties. The constructor, init and commit test membership here to
	 * decide which rows exist and whether PBR conversion is handled.
	 */
	private final Set<Prop<?>> d_props;

	private final guiCheckBox d_replaceIdentMats;
	private final guiCheckBox d_ignoreTransparencyColor;
	private final guiCheckBox d_directXNormals;
	private final guiComboBox<Workflow> workflow;
	private final CardLayout d_workflowLayout;
	/**
	 * One card for each workflow combo item, keyed by workflow. commit reads only the entry for
	 * the selected workflow, so edits made on other cards are not saved.
	 */
	private final Map<Workflow, PbrConversionPnl> d_convPnls;

	@SuppressWarnings("boxing")
	public MaterialPnl(Collection<Prop<?>> props) {
		d_props = new HashSet<>(props);

		d_replaceIdentMats = new guiCheckBox(intl("Merge identical materials"));
		d_replaceIdentMats.setToolTipText("<html>"
				+ intl("Some exporters create many copies of a single material. Selecting<br>"
						+ "this option allows materials with duplicate properties to be merged back<br>"
						+ "into one material."));
		d_ignoreTransparencyColor = new guiCheckBox(intl("Ignore transparency color"));
		d_ignoreTransparencyColor.setToolTipText("<html>"
				+ intl("Some exporters only write a transparency factor and not a transparency color.<br>"
						+ "Checking this box ensures that transparency will be read correctly from these<br>"
						+ "files."));
		d_directXNormals = new guiCheckBox(intl("DirectX normal maps"));
		d_directXNormals.setToolTipText(
				intl("Whether normal maps are specified using the DirectX convention where +Y is down."));
		var workflowLbl = new guiLabel(intl("Workflow:"));
		workflowLbl.setToolTipText("<html>"
				+ intl("Some files do not directly support PBR materials, but might encode them using<br>"
						+ "basic material parameters. Changing the workflow allows batch conversion of<br>"
						+ "materials from a basic workflow to a PBR workflow."));
		// SPECULAR is labelled as the file's own definitions, while the two PBR choices force
		// conversion through their matching card.
		workflow = guiUtil.newCombo(Workflow.SPECULAR, intl("As defined in file"),
				intl("Imports materials as they were defined in the file. Note that many files do "
						+ "not directly support PBR materials."),
				Workflow.METALLIC, intl("Metallic (PBR)"),
				intl("Forces all materials to use a metallic workflow."),
				Workflow.SPECULAR_PBR, intl("Specular (PBR)"),
				intl("Forces all materials to use a specular workflow."));
		d_workflowLayout = new CardLayout();
		d_convPnls = new LinkedHashMap<>();

		var gb = new GridBagHelper(this);
		// Only rows for offered properties are laid out, but init and commit still set all three
		// check boxes regardless.
		if (d_props.contains(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS))
			gb.addRow(d_replaceIdentMats, 0);
		if (d_props.contains(IGeomImportSession.IGNORE_TRANSPARENCY_COLOR))
			gb.addFilledRow(d_ignoreTransparencyColor);
		if (d_props.contains(IGeomImportSession.DIRECTX_NORMALS))
			gb.addFilledRow(d_directXNormals);

		if (d_props.contains(IGeomImportSession.PBR_CONVERSION)) {
			var convPnl = new guiPanel(d_workflowLayout);
			// Each card is registered under wf.name(), the same key the item listener later passes
			// to show().
			for (var wf : workflow.getAllItems()) {
				var pnl = new PbrConversionPnl(wf);
				d_convPnls.put(wf, pnl);
				convPnl.add(pnl, wf.name());
			}

			workflow.addItemListener(e -> {
				// A selection change also fires a DESELECTED event for the old item; returning
				// early avoids a second show() call.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				d_workflowLayout.show(convPnl, workflow.getSelectedItem().name());
			});
			gb.addRow(workflowLbl, workflow, 0);
			gb.addFilledRow(convPnl);
		}
		gb.finalizeRows();
	}

	@Override
	public void init(IPropertySet dataObj) {
		d_replaceIdentMats.setSelected(dataObj.get(REPLACE_IDENTICAL_MATERIALS));
		d_ignoreTransparencyColor.setSelected(dataObj.get(IGNORE_TRANSPARENCY_COLOR));
		d_directXNormals.setSelected(dataObj.get(DIRECTX_NORMALS));

		if (d_props.contains(IGeomImportSession.PBR_CONVERSION)) {
			var conv = dataObj.get(IGeomImportSession.PBR_CONVERSION);
			// Selecting the stored workflow lets the combo listener switch to the matching card
			// before that card is filled.
			workflow.setSelectedItem(conv.workflow);
			var pnl = d_convPnls.get(conv.workflow);
			pnl.load(conv);
		}
	}

	@Override
	public IPropertySet commit(IPropertySet dataObj) {
		dataObj.set(REPLACE_IDENTICAL_MATERIALS, d_replaceIdentMats.isSelected());
		dataObj.set(IGNORE_TRANSPARENCY_COLOR, d_ignoreTransparencyColor.isSelected());
		dataObj.set(DIRECTX_NORMALS, d_directXNormals.isSelected());

		if (d_props.contains(IGeomImportSession.PBR_CONVERSION)) {
			var wf = workflow.getSelectedItem();
			var pnl = d_convPnls.get(wf);
			dataObj.set(IGeomImportSession.PBR_CONVERSION, pnl.save());
		}

		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * A card holding conversion settings for one workflow. For SPECULAR the constructor returns
	 * before any layout, so the card stays empty and load and save ignore it. For the PBR
	 * workflows the card shows the metallic or specular source, the roughness and glossiness
	 * sources chosen by a radio pair, ambient occlusion, and its invert box.
	 */
	private static class PbrConversionPnl extends guiPanel {

		private static final long serialVersionUID = 1L;

		public final Workflow workflow;
		public final Source metallic;
		public final Source specular;
		public final Source roughness;
		public final Source glossiness;
		public final Source ao;
		public final guiCheckBox invertAo;

		public PbrConversionPnl(Workflow workflow) {
			this.workflow = workflow;
			metallic = new Source(MatChannel.METALLIC, intl("Metallic:"), false);
			specular = new Source(MatChannel.SPECULAR, intl("Specular:"), false);
			roughness = new Source(MatChannel.ROUGHNESS, intl("Roughness:"), true);
			glossiness = new Source(MatChannel.GLOSSINESS, intl("Glossiness:"), true);
			ao = new Source(MatChannel.AMBIENT_OCCLUSION, intl("Ambient Occlusion:"), false);
			invertAo = new guiCheckBox(intl("Invert Ambient Occlusion"));

			if (workflow == Workflow.SPECULAR)
				return; // no conversions needed

			var gb = new GridBagHelper(this);
			var sourcesLbl = gb.addTitle(intl("PBR sources"));
			sourcesLbl.setToolTipText("<html>"
					+ intl("Sets the source for each PBR material property. Any source that is<br>"
							+ "specified for a PBR property will not be used for its original purpose."));
			gb.indent();

			// Only the target matching the workflow gets a row: metallic for METALLIC, specular
			// for SPECULAR_PBR.
			switch (workflow) {
			case METALLIC:
				metallic.add(gb);
				break;
			case SPECULAR_PBR:
				specular.add(gb);
				break;
			case SPECULAR:
				assert false;
			default:
				break;
			}
			roughness.add(gb);
			glossiness.add(gb);
			ao.add(gb);
			gb.addIdentRow(invertAo, 0);
			gb.finalizeRows();

			// Grouping makes roughness and glossiness mutually exclusive. Roughness stays the
			// default until load reads option bit 4.
			guiUtil.group(roughness.radioBtn, glossiness.radioBtn);
			roughness.radioBtn.setSelected(true);

			// Recomputes visibility from the workflow. It enables the invert box only while the AO
			// source is an imported channel (a non-empty Optional). The combo listener below
			// reruns it whenever a roughness, glossiness or AO source is chosen.
			Runnable updateState = () -> {
				boolean pbr = workflow != Workflow.SPECULAR;
				boolean met = workflow == Workflow.METALLIC;
				metallic.updateVisibility(pbr && met);
				specular.updateVisibility(pbr && !met);
				roughness.updateVisibility(pbr);
				glossiness.updateVisibility(pbr);
				ao.updateVisibility(pbr);
				invertAo.setVisible(pbr);
				invertAo.setEnabled(ao.srcChnl.getSelectedItem().isPresent());
				sourcesLbl.setVisible(pbr);
			};
			ItemListener comboListener = e -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				updateState.run();
			};
			glossiness.srcChnl.addItemListener(comboListener);
			roughness.srcChnl.addItemListener(comboListener);
			ao.srcChnl.addItemListener(comboListener);
			// Runs once so the initial widget state matches the defaults each Source loaded.
			updateState.run();
		}

		public void load(MaterialPbrConversion conv) {
			if (workflow == Workflow.SPECULAR)
				return; // no conversions needed
			// 0x40: invert ambient occlusion
			invertAo.setSelected((conv.matOptions & 0x40) != 0);

			switch (workflow) {
			case METALLIC:
				metallic.init(conv);
				break;
			case SPECULAR:
				assert false;
				break;
			case SPECULAR_PBR:
				specular.init(conv);
				break;
			default:
				break;
			}
			// Every source on the card is loaded, including the one the radio pair does not
			// choose, so switching later shows its stored setting.
			roughness.init(conv);
			glossiness.init(conv);
			ao.init(conv);

			// 4: glossiness is used instead of roughness
			if ((conv.matOptions & 4) != 0)
				glossiness.radioBtn.setSelected(true);
			else
				roughness.radioBtn.setSelected(true);
		}

		/**
		 * Builds a fresh EnumMap with the workflow's metallic or specular target plus roughness,
		 * glossiness and AO, and packs the radio and invert choices into option bits. For example,
		 * glossiness chosen with AO inverted gives options 4 | 0x40 = 0x44.
		 */
		public MaterialPbrConversion save() {
			if (workflow == Workflow.SPECULAR)
				return new MaterialPbrConversion(workflow, Collections.emptyMap(), 0); // no conversions needed

			Map<MatChannel, SrcInfo> cmap = Collections.emptyMap();
			int options = 0;

			cmap = new EnumMap<>(MatChannel.class);
			switch (workflow) {
			case METALLIC:
				metallic.commit(cmap);
				break;
			case SPECULAR:
				assert false;
				break;
			case SPECULAR_PBR:
				specular.commit(cmap);
				break;
			default:
				break;
			}
			// Both roughness and glossiness are written; the option bit tells which one applies.
			roughness.commit(cmap);
			glossiness.commit(cmap);
			if (glossiness.radioBtn.isSelected())
				options |= 4;

			ao.commit(cmap);
			if (invertAo.isSelected())
				options |= 0x40;
			return new MaterialPbrConversion(workflow, cmap, options);
		}

		/**
		 * One editor row that maps an imported value onto a target PBR channel. The srcChnl combo
		 * offers a constant (the empty Optional) or one of four imported channels. A constant
		 * edits a percent value for single-component targets and a color otherwise. An imported
		 * channel also picks an R, G, B or A component for single-component targets.
		 */
		private static class Source {
			public final MatChannel targetChnl;
			public final guiRadioButton radioBtn;
			public final guiLabel lbl;
			public final guiComboBox<Optional<MatChannel>> srcChnl;
			public final guiComboBox<Component> srcComp;
			public final ColorButton color;
			public final ValueField<UnitDouble> value;
			/**
			 * Last visibility applied, so the source combo listener can refresh the sub-widgets
			 * without showing a hidden row.
			 */
			private boolean d_visible = true;

			@SuppressWarnings({"unchecked", "rawtypes"})
			public Source(MatChannel channel, String lbl, boolean radio) {
				this.targetChnl = channel;
				// Roughness and glossiness pass radio=true and get a radio button instead of a
				// label, so exactly one of lbl and radioBtn is non-null.
				if (radio) {
					radioBtn = new guiRadioButton(lbl);
					this.lbl = null;
				} else {
					this.lbl = new guiLabel(lbl);
					this.radioBtn = null;
				}
				// Entries are flat triples of value, label and tooltip, the same order newCombo
				// takes in the other calls here. Each channel is wrapped in Optional.of so it
				// shares a type with the empty constant entry.
				List<Object> args = new ArrayList<>();
				BiConsumer<MatChannel, String> addEntry = (chnl, name) -> {
					args.add(Optional.of(chnl));
					args.add(String.format(intl("From %s"), name));
					args.add(String.format(
							intl("Retrieves the value from the imported %s material parameter."), name));
				};
				addEntry.accept(MatChannel.AMBIENT, intl("Ambient"));
				addEntry.accept(MatChannel.EMISSIVE, intl("Emissive"));
				addEntry.accept(MatChannel.SPECULAR, intl("Specular"));
				addEntry.accept(MatChannel.OPACITY, intl("Opacity"));

				srcChnl = (guiComboBox) guiUtil.newCombo(Optional.empty(), intl("<constant>"),
						intl("All imported materials will have the same value, unless a value is already defined in the file."),
						theUtil.toArray(args, Object.class));
				srcComp = guiUtil.newCombo(Component.R, intl("R"), intl("Imports from the Red color component"),
						Component.G, intl("G"), intl("Imports from the Green color component"), Component.B,
						intl("B"), intl("Imports from the Blue color component"), Component.A, intl("A"),
						intl("Imports from the Alpha component"));
				color = new ColorButton(1);
				// Targets with a double property accept any value from 0 upward; others are
				// limited to 0 to 100. The field edits in percent while load and commit convert
				// through Unit.ONE, so a stored 0.5 shows as 50%.
				var valRange = IMatAttrs.getDoubleProp(channel) != null ? DoubleVR.above(0, true)
						: DoubleVR.between(0, 100, true, true);
				value = ValueFields.udFld(valRange, NonSI.PERCENT);
				// Gives the color button the value field's width so color rows and value rows line
				// up.
				color.setPreferredSize(new Dimension(value.getPreferredSize().width,
						color.getPreferredSize().height));

				if (radio)
					guiUtil.link(radioBtn, srcChnl, srcComp, color, value);
				srcChnl.addItemListener(e -> {
					if (e.getStateChange() == ItemEvent.SELECTED)
						updateVisibility(d_visible);
				});
				updateVisibility(true);
				// Seeds the row with the target channel's default source. Changing the combo here
				// fires the listener above, which reapplies visibility.
				load(MaterialPbrConversion.getDefaultSrcInfo(targetChnl));
			}

			/**
			 * A constant source shows the color and value widgets, and an imported channel shows
			 * the component combo instead. Only the widgets placed by add appear in the layout.
			 */
			private void updateVisibility(boolean visible) {
				var chnl = srcChnl.getSelectedItem();
				if (lbl != null)
					lbl.setVisible(visible);
				else
					radioBtn.setVisible(visible);
				srcChnl.setVisible(visible);
				srcComp.setVisible(visible && chnl.isPresent());
				color.setVisible(visible && chnl.isEmpty());
				value.setVisible(visible && chnl.isEmpty());
				d_visible = visible;
			}

			public void add(GridBagHelper gb) {
				JComponent lbl = this.lbl != null ? this.lbl : radioBtn;
				// Single-component targets get the component combo and value field side by side.
				// Others get only the color button, so srcComp is unused for them.
				if (IMatAttrs.isSingleCompChannel(targetChnl)) {
					var subPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					subPnl.add(srcComp);
					subPnl.add(value);
					gb.addRow(lbl, srcChnl, subPnl);
				} else
					gb.addRow(lbl, srcChnl, color);
			}

			public void init(MaterialPbrConversion conv) {
				load(conv.getSrcInfo(targetChnl));
			}

			private void load(SrcInfo src) {
				switch (src.type) {
				case CHANNEL:
					// Optional compares by contents, so a new Optional.of matches the combo's
					// entry. A null component leaves the current component selection unchanged.
					srcChnl.setSelectedItem(Optional.of(src.chnl));
					if (src.chnlComp != null)
						srcComp.setSelectedItem(src.chnlComp);
					break;
				case CONSTANT:
					srcChnl.setSelectedItem(Optional.empty());
					if (IMatAttrs.isSingleCompChannel(targetChnl))
						value.setValue(new UnitDouble(src.cVal.x, Unit.ONE));
					else
						color.setColor(new Color((float) src.cVal.x, (float) src.cVal.y, (float) src.cVal.z));
					break;
				default:
					break;
				}
			}

			public void commit(Map<MatChannel, SrcInfo> values) {
				var src = srcChnl.getSelectedItem();
				SrcInfo si;
				if (src.isEmpty())
					if (IMatAttrs.isSingleCompChannel(targetChnl))
						si = MaterialPbrConversion.constant(value.getValue().get(Unit.ONE));
					else
						si = MaterialPbrConversion.constant(color.getColor());
				else {
					// A component is recorded only for single-component targets; color targets
					// pass null.
					var comp = IMatAttrs.isSingleCompChannel(targetChnl) ? srcComp.getSelectedItem() : null;
					si = MaterialPbrConversion.channel(src.get(), comp);
				}
				// Overwrites any earlier entry for this target in the map.
				values.put(targetChnl, si);
			}
		}
	}
}
