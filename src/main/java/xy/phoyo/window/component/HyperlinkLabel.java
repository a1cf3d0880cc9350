/*
 * Shows link text as dark-blue HTML that is underlined at rest and loses its underline while the
 * mouse is over it; a click opens the URI through MiscUtils.openWebPage.
 */
package xy.phoyo.window.component;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MiscUtils;

/**
 * Label showing a link text that opens the given URI in a web page
 * when clicked.
 */
public class HyperlinkLabel extends JLabel {

	private static final long serialVersionUID = 8273875024682878518L;

	private String text;
	private URI uri;
	
	public HyperlinkLabel(String text, URI uri) { 
		setup(text, uri);
	}
	/**
	 * A string that is not valid URI syntax makes the constructor throw a RuntimeException
	 * wrapping the URISyntaxException.
	 */
	public HyperlinkLabel(String text, String uri) { 
		URI oURI;
		try {
			oURI = new URI(uri);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		setup(text, oURI);
	}
	
	public void setup(String t, URI u) { 
		this.text = t;
		this.uri = u;
		setText(text);
		setToolTipText(this.uri.toString());
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The handlers read the text field at event time, so hover redraws use the latest setText
		// value.
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open(uri);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setText(text, false);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setText(text, true);
			}
		});
	}
	
	@Override
	public void setText(String text) { setText(text, true); }
	
	/**
	 * The text goes into the HTML as is; the field keeps it without markup for hover redraws and
	 * getRawText.
	 */
	public void setText(String text, boolean ul) {
		String link = text;
		if (ul) {
			link = "<u>" + link + "</u>";
		}
		super.setText("<html><span style=\"color: #000099;\">" + link + "</span></html>");
		this.text = text;
	}
	
	public String getRawText() { return this.text; }
	
	/**
	 * Opens the supplied URI as a web page.
	 */
	private static void open(URI uri) {
		try {
			// A URI that cannot form a URL surfaces as UnexpectedError.
			MiscUtils.openWebPage(uri.toURL().toString());
		} catch (MalformedURLException e) {
			throw new UnexpectedError(e);
		}
	}
	
}
