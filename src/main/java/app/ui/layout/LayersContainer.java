package app.ui.layout;

import app.ui.AnimatedLabel;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.LayoutManager;

/**
 * The LayersContainer class provides a way to add multiple Components to the
 * same place on a Form. Each container has a collection of layers that are
 * arranged in a specific order, i.e. one is always on top of the other.
 * <p>
 * You may use the LayersContainer setting a call for addToLayout with specific
 * Object as a parameter. That object is the name of the layer, choosen by
 * programmer, and will be proprietary for each LayersContainer using.
 * <p>
 * Here is an example:
 * 
 * <pre>
 * 
 * class myComponent {
 * 
 * } class myLayersContainer extends LayersContainer {
 * 
 * public String[] getPriorityNames() { String[] tmp = { &quot;First&quot;, &quot;Second&quot; };
 * 
 * return tmp;
 * 
 * }
 *  } myLayersContainer container = new myLayersContainer();
 * 
 * myComponent component = new myComponent(); myComponent otherComponent = new
 * myComponent();
 *  container.addToLayout(&quot;First&quot;,component);
 * 
 * container.addToLayout(&quot;Second&quot;,otherComponent);
 * 
 * container.addToLayout(&quot;First&quot;,otherComponent);
 *  
 * </pre>
 */
public abstract class LayersContainer extends Panel {

	/**
	 * One name per layer, and the array order gives the layer index. This is read once, on first
	 * use. It must not be null, because the length is read right after.
	 */
	protected abstract String[] getPriorityNames();

	/**
	 * Constructs a new LayersContainer with specific StackLayout Layout
	 */
	public LayersContainer(LayoutManager lm) {
		super();
		setLayout(lm);
	}

	/**
	 * Constructs a new LayersContainer with a StackLayout
	 */
	public LayersContainer() {
		super(new StackLayout());
	}

	int currentLayer = 0;
	int defaultLayer = 0;

	/**
	 * Set the Layout manager for this LayersContainer. The Layout Manager must
	 * be an instance of StackLayout
	 */
	public final void setLayout(LayoutManager lm) {
		// Only StackLayout is accepted; any other manager throws.
		if (!(lm instanceof StackLayout)) {
			throw new IllegalArgumentException("LayersContainer works only with XYLayout");
		}
		super.setLayout(lm);
	}

	/**
	 * Each layer slot starts with a disabled, unfocusable placeholder at its index, so every slot
	 * always holds a component.
	 */
	private void createLayers(int num) {
		layers = new Component[num];
		for (int i = 0; i < num; i++) {
			layers[i] = new AnimatedLabel("layer num: " + i);
			layers[i].setEnabled(false);
			layers[i].setFocusable(false);
			super.addComponentAt(i, layers[i]);
		}
	}

	private void initLayers() {
		priorities = getPriorityNames();
		if (priorities == null) {
			try {
				throw new Exception("LWUIT ACME: No Priorities was defined");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		createLayers(priorities.length);
	}

	private String[] priorities;
	private Component[] layers;
	private boolean restorePending;

	/**
	 * Not supported: components must be added with a layer name.
	 */
	public final void addComponent(Component comp) {
		throw new IllegalArgumentException("Cannot add component to LayersContainer without constraint parameter");
	}

	public final void addComponentAt(int i, Component comp) {
		throw new IllegalArgumentException("Cannot add component to LayersContainer without constraint parameter");
	}

	/**
	 * Puts a Component into the named layer, replacing what the layer holds.
	 * 
	 * @see #getLayerIndex
	 * @param layer
	 *            the Object_type layer name
	 * @param component
	 *            the Component to be added
	 */
	public final void addToLayout(Object layer, Component component) {
		// Layers are created lazily on the first add, lookup or removal.
		if (layers == null) {
			initLayers();
		}
		// Names are matched with equals against getPriorityNames; an unknown name gives -1.
		int index = getLayerIndex(layer);
		Component rep = getComponentAt(index);
		// A replacement happens only when the slot holds a different component that still belongs
		// to this container. restorePending records whether that component was the slot's
		// placeholder.
		if (rep != null && rep != component) {
			restorePending = (rep == layers[index]);
			if (rep.getParent() == this) {
				replaceComponent(rep, component, null);
			}
		}
	}

	public final int getLayerIndex(Object layerName) {
		if (layers == null) {
			initLayers();
		}
		int len = priorities.length;
		int i = 0;
		for (i = 0; i < len; i++) {

			// Unlike addToLayout, this lookup does not accept null names. priorities[i] must also
			// be non-null.
			if (priorities[i].equals(layerName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return the component associated with the specified layer, if there is
	 * registered component
	 * 
	 * @param layerName
	 * @return the component or null
	 */
	public final Component getLayer(String layerName) {
		int index;
		if ((index = getLayerIndex(layerName)) >= 0 && index < layers.length) {
			// A slot that still holds its placeholder counts as empty, so null is returned.
			if (layers[index] != getComponentAt(index)) {
				return getComponentAt(index);
			}
		}
		return null;
	}

	/**
	 * Removes the Component from the layers container
	 * 
	 * @param comp
	 *            The Component to be removed
	 */
	public final void removeComponent(Component comp) {
		if (layers == null) {
			initLayers();
		}
		// Only the first slot holding comp is cleared.
		for (int i = 0; i < layers.length; i++) {
			if (getComponentAt(i) == comp) {
				// The placeholder is inserted at i before comp is removed. Comp shifts to i+1, so
				// after the removal the placeholder keeps index i.
				if (layers[i].getParent() == null) {
					super.addComponentAt(i, layers[i]);
				}
				restorePending = true;
				super.removeComponent(comp);
				return;
			}
		}
		// An unknown component is only logged. Null is ignored silently.
		if (comp != null) {
			System.out.println("cannot remove to LayoutScreen: unknown layer: " + comp.toString());
		}

	}

	/**
	 * Resets the current layer to the default layer.
	 */
	public final void resetCurrentLayer() {
		currentLayer = defaultLayer;
	}

	/**
	 * @see Component#onLayoutChanged
	 */
	protected void onLayoutChanged(boolean resized) {
		// Any layout change drops the current layer back to the default.
		super.onLayoutChanged(resized);
		resetCurrentLayer();
	}

	/**
	 * Debug description extended with the layer names.
	 * 
	 * @return the description
	 */
	protected final String toDebugString() {
		String res = super.toDebugString();
		res += "\nLayers:";
		for (int i = 0; i < priorities.length; i++) {
			res += "\n\t" + priorities[i];
		}
		return res;
	}
}
