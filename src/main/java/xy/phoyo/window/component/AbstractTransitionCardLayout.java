/*
 * Extends Swing's CardLayout so that switching cards runs a subclass-supplied animation instead of
 * an instant swap. Each add registers the component with CardLayout first and then records it in a
 * key-to-component map, so subclasses can fetch a card by name and find the visible one. show
 * hands every request to animate, and a subclass calls showAsCardLayout when it wants the plain
 * CardLayout switch.
 */
package xy.phoyo.window.component;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import xy.phoyo.util.MiscUtils;

public abstract class AbstractTransitionCardLayout extends CardLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Mirrors CardLayout's registrations; a repeated key replaces the earlier component.
     */
    protected Map<Object,Component> componentByKey = new HashMap<Object,Component>();
    
    public AbstractTransitionCardLayout() {
        super();
    }

    public AbstractTransitionCardLayout(int hgap, int vgap) {
        super(hgap, vgap);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        super.addLayoutComponent(name, comp);
        this.componentByKey.put(name, comp);
    }
    
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // Super runs first, so a constraint CardLayout rejects (a non-String makes it throw
        // IllegalArgumentException) never reaches the map.
        super.addLayoutComponent(comp, constraints);
        this.componentByKey.put(constraints, comp);
    }
    
    @Override
    public void removeLayoutComponent(Component comp) {
        super.removeLayoutComponent(comp);
        this.componentByKey.remove(this.getkeyFromComponent(comp));
    }

    /**
     * Linear scan comparing by identity; returns null for an unregistered component, and removing
     * a null key from the HashMap then changes nothing.
     */
    protected Object getkeyFromComponent(Component comp) {
        for (Map.Entry<Object,Component> entry : this.componentByKey.entrySet())  {
            if (entry.getValue() == comp)  {
                return entry.getKey();
            }
        }
        return null;
    }
    
    protected Component getComponent(String name) {
        return this.componentByKey.get(name);
    }
    
    /**
     * CardLayout leaves only the shown card visible, so the first visible child is taken as the
     * current card; null for an empty container.
     */
    protected Component getCurrentComponent(Container parent) {
        for (int i=0,n=parent.getComponentCount(); i<n; i++)  {
            Component comp = parent.getComponent(i);
            if (comp.isVisible()) {
                return comp;
            }
        }
        return null;
    }
    
    protected void repaintImmediately(JComponent parent) {
        MiscUtils.repaintImmediately(parent);
    }
    
    protected abstract void animate(Container parent, String name);
        
    @Override
    public void show(Container parent, String name) {
        this.animate(parent, name);

    }
    
    
    // =========
    // Zwykle pokazanie karty metoda super (bez animacji)
    // =========
    protected void showAsCardLayout(Container parent, String name) {
        super.show(parent, name);
    }
    
}
