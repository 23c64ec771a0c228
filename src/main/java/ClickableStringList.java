/*
 * Shows a vertical list of strings in a panel, drawing the selected one in bold and reporting
 * clicks by row index to one listener. addString appends a string and selects it. paintComponent
 * measures the bold font to set cellHeight, and mouseClicked divides the click's y by that same
 * cellHeight. A click therefore selects something only after the list has been painted with at
 * least one string.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;

public class ClickableStringList extends JPanel implements MouseListener
{
	static final int SPACING = 5;
	static final int INDENT = 5;

	Vector strings;
	StringListListener listener;
	Font font = new Font("Courier", Font.PLAIN, 20);
	Font boldFont = new Font("Courier", Font.BOLD, 20);
	/**
	 * Row pitch in pixels. It stays 0 until a paint with strings, which the click handler checks
	 * before dividing by it.
	 */
	int cellHeight;
	int currentSelection = -1;

	public ClickableStringList()
	{
		strings = new Vector();
		addMouseListener(this);
	}

	public void setStringListListener(StringListListener listener)
	{
		this.listener = listener;
	}

	public void addString(String s)
	{
		if (s == null) return;
		strings.add(s);
		// A newly added string becomes the selection, so the latest entry is drawn in bold.
		currentSelection = strings.size()-1;
		repaint();
	}

	public void paintComponent(Graphics g)
	{
		Dimension size = getSize();

		g.setColor(Color.white);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(Color.black);

		if (strings == null || strings.size() == 0) return;

		// Measuring with the bold font gives every row the same pitch, whether or not it is
		// selected.
		g.setFont(boldFont);
		FontMetrics fm = g.getFontMetrics();
		int fontHeight = fm.getHeight();
		cellHeight = fontHeight + SPACING;

		for (int i=0; i<strings.size(); i++)
		{
			String s = (String)strings.get(i);
			if (i == currentSelection) g.setFont(boldFont);
			else g.setFont(font);
			// The baseline of row i sits at cellHeight*(i+1), so row i covers y from cellHeight*i
			// up to that baseline.
			g.drawString(s, INDENT, cellHeight * (i+1));
		}
	}

	public void mouseClicked(MouseEvent event)
	{
		//  nothing to select (and no cell height yet) while the list is empty
		if (strings == null || strings.size() == 0 || cellHeight == 0) return;
		int y = event.getY();
		// Example: with cellHeight 28, a click at y=60 gives 60/28 = 2, the third row.
		int which = y / cellHeight;
		// Clicks below the last row select the last row instead of an index past the end.
		if (which >= strings.size()) which=strings.size()-1;
		currentSelection = which;
		if (listener != null)
		{
			listener.stringClicked(which);
		}
		repaint();
	}

	public void mouseEntered(MouseEvent event)
	{

	}

	public void mouseExited(MouseEvent event)
	{

	}

	public void mousePressed(MouseEvent event)
	{

	}

	public void mouseReleased(MouseEvent event)
	{

	}

 }
