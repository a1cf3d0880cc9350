/*
 * Hosts the video component returned by Camera.get() in the panel's centre, enabling the fade-in
 * and optional FPS label each time it is activated. Children are cleared before every activation
 * and when the panel leaves the hierarchy, so the video component is detached again.
 */
package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

import xy.phoyo.device.camera.Camera;

public class CameraPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public CameraPanel() {
        this.setLayout(new BorderLayout());
        this.setOpaque(false);
    }
    
    public void setActive() {
        this.setActive(false);
    }

    public void setActive(boolean fpsDisplayed) {
        // Clears any earlier copy so the panel never holds more than one child.
        this.removeAll();
        
        Component canvas = Camera.get().getVideoComponent();
        
        Camera.get().scheduleFadeInEffect();

        Camera.get().setFpsLabelEnabled(fpsDisplayed);

        
        this.add(canvas);
        this.revalidate();
    }
    
    @Override
    public void removeNotify() {
        // Detaches the camera component before the panel's own teardown, so it can be placed in
        // another panel later.
        this.removeAll();
        super.removeNotify();
    }

}
