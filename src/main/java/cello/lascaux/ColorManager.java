/*
 * Lets the user pick one ARGB color with three editors shown one at a time under a row of toggle
 * tabs: an HSB box with a linked hue strip, three RGB channel sliders, and a 216-color web grid.
 * Below them sit a preview cell and a 16-cell palette. Every editor and palette cell reports back
 * through setColor. setColor stores the color, repaints the preview and syncs only the visible
 * editor, and switchTo syncs an editor when it is shown. User-driven changes are then announced to
 * registered ChangeListeners through fireStateChanged, while setColor alone notifies no one.
 */
package cello.lascaux;

import cello.lui.ChangeListener;
import cello.lui.EmptyBorder;
import cello.lui.ThreeDBorder;
import cello.lui.ThreeDBorder2;
import cello.lui.lApplet;
import cello.lui.lColorBoxH;
import cello.lui.lColorBoxRGB;
import cello.lui.lColorBoxSB;
import cello.lui.lComponent;
import cello.lui.lLabel;
import cello.lui.lPanel;
import cello.lui.lToggleButton;
import cello.lui.lToggleButtonGroup;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.util.EventObject;

public class ColorManager extends lComponent implements ActionListener, AdjustmentListener, ChangeListener
{
	lColorBoxSB colorbox_sb;
	Web216Palette palette216;
	lColorBoxRGB colorbox_r, colorbox_g, colorbox_b;
	lLabel colorbox_labelr, colorbox_labelg, colorbox_labelb;
	/**
	 * Indexed by tab number: 0 HSB, 1 RGB, 2 web. Only color_boxes[current_tab] is in the center
	 * at any time.
	 */
	lComponent[] color_boxes;
	ColorCell color_display;
	LanguageHandler lang;
	/**
	 * Current color as ARGB, the single value the editors and preview are synced from.
	 */
	int color;
	/**
	 * Default palette as ARGB ints. A palette string given to the constructor overwrites these
	 * slots in order.
	 */
	int[] color_palette = new int[] {
		0xffffffff, 0xff33ccff, 0xfffddebf, 0xffffffb9, 0xffffff00,
		0xff0000ff, 0xffff0000, 0xff00ff00, 0xff000000, 0xff333399,
		0xfffca672, 0xfffeae0a, 0xffcc6600, 0xff420066, 0xffb00077, 0xff006666
	};
	lToggleButton hsb_tab, rgb_tab, web_tab;
	/**
	 * Starts at 0 because the constructor puts color_boxes[0] in the center.
	 */
	int current_tab = 0;
	/**
	 * Created on the first fire and reused for every later notification.
	 */
	EventObject changeEvent;
	/**
	 * Filled by makePaletteBox with 16 cells, one per color_palette slot.
	 */
	ColorCell[] colorCells = null;

	public ColorManager(int color, String palette, LanguageHandler languagehandler,
				HoverListener hoverlistener)
	{
		lang = languagehandler;
		this.color = color;
		// Parsed before the boxes are built because makePaletteBox copies color_palette into the
		// cells; a null or empty string keeps the defaults.
		if(palette != null && palette.length() > 0)
			parseColorPalette(palette, color_palette);
		setLayout(new BorderLayout());
		color_boxes = new lComponent[3];
		// The color field is set above first, since each make method initialises its editor from
		// it.
		color_boxes[0] = makeHSBBox(languagehandler, hoverlistener);
		color_boxes[0].addBorder(new ThreeDBorder2(2));
		color_boxes[0].addBorder(new EmptyBorder(0, 0, 2, 0));
		color_boxes[1] = makeRGBBox(languagehandler, hoverlistener);
		color_boxes[1].addBorder(new ThreeDBorder2(2));
		color_boxes[1].addBorder(new EmptyBorder(0, 0, 2, 0));
		color_boxes[2] = makeWEBBox(languagehandler, hoverlistener);
		color_boxes[2].addBorder(new ThreeDBorder2());
		color_boxes[2].addBorder(new EmptyBorder(0, 0, 2, 0));
		lPanel panel = makeSwitcherBox(languagehandler, hoverlistener);
		lComponent component = makePaletteBox(languagehandler, hoverlistener);
		component.addBorder(new ThreeDBorder(1));
		add(panel, "North");
		add(color_boxes[0], "Center");
		add(component, "South");
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		Object source = actionevent.getSource();
		if(source == hsb_tab)
			switchTo(0);
		else
		if(source == rgb_tab)
			switchTo(1);
		else
		if(source == web_tab)
			switchTo(2);
	}

	/**
	 * Swaps the center editor to index i (0 to 2), syncs it with the current color and lays out
	 * again. The sync is needed because hidden editors are not updated while another tab shows.
	 * Selecting the tab already shown does nothing.
	 */
	public void switchTo(int i)
	{
		if(i == current_tab)
			return;
		remove(color_boxes[current_tab]);
		current_tab = i;
		add(color_boxes[current_tab], "Center");
		update_current_tab();
		// Validates the grandparent when there is one, otherwise the parent or this component, so
		// the enclosing layout takes in the new center editor.
		if(getParent() != null)
		{
			if(getParent().getParent() != null)
				getParent().getParent().validate();
			else
				getParent().validate();
		} else
		{
			validate();
		}
		repaint();
	}

	/**
	 * Pushes color into the visible editor only; for RGB each slider gets one 8-bit channel, e.g.
	 * 0xff336699 gives 0x33, 0x66 and 0x99.
	 */
	private void update_current_tab()
	{
		switch(current_tab)
		{
		default:
			break;

		case 0:
			colorbox_sb.setColor(color);
			break;

		case 1:
			colorbox_r.setValue(color >> 16 & 0xff);
			colorbox_g.setValue(color >> 8 & 0xff);
			colorbox_b.setValue(color & 0xff);
			break;

		case 2:
			palette216.setColor(color);
			break;
		}
	}

	/**
	 * Called by the RGB sliders and the HSB box when they change. It rebuilds the color, then
	 * notifies this component's own listeners.
	 */
	public void stateChanged(EventObject eventobject)
	{
		Object source = eventobject.getSource();
		if(source == colorbox_r || source == colorbox_g || source == colorbox_b)
		{
			// Alpha is forced opaque, e.g. channels 255, 128, 0 give 0xffff8000.
			setColor(0xff000000 | colorbox_r.getValue() << 16 | colorbox_g.getValue() << 8 | colorbox_b.getValue());
			fireStateChanged();
		} else
		if(source == colorbox_sb)
		{
			setColor(colorbox_sb.getColorInt());
			fireStateChanged();
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
	{
	}

	public void addChangeListener(ChangeListener changelistener)
	{
		// The same key is needed for add, remove and fire.
		listenerList.add(ChangeListener.class, changelistener);
	}

	public void removeChangeListener(ChangeListener changelistener)
	{
		listenerList.remove(ChangeListener.class, changelistener);
	}

	/**
	 * Walks the listener list from the end in class/listener pairs, so the last-added listener is
	 * told first. Every listener receives the same event object, with this component as source.
	 */
	protected void fireStateChanged()
	{
		Object listeners[] = listenerList.getListenerList();
		for(int i = listeners.length - 2; i >= 0; i -= 2)
			if(listeners[i] == ChangeListener.class)
			{
				if(changeEvent == null)
					changeEvent = new EventObject(this);
				((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
			}

	}

	public int getColorInt()
	{
		return color;
	}

	/**
	 * Returns at once when the color is unchanged; otherwise refreshes the preview cell and the
	 * visible editor. It fires no event, so user-driven callers call fireStateChanged afterwards.
	 */
	public void setColor(int rgb)
	{
		if(color == rgb)
			return;
		color = rgb;
		color_display.c = rgb;
		color_display.drawColor = new Color(rgb);
		color_display.repaintNow();
		update_current_tab();
	}

	/**
	 * Index 0 to 15. Returns the cell's value, which a right click may have replaced, and falls
	 * back to the default slot when the cell is absent.
	 */
	public int getPaletteEntry(int i)
	{
		if(colorCells[i] != null)
			return colorCells[i].c;
		else
			return color_palette[i];
	}

	// Entries are separated by ';'
	protected void parseColorPalette(String s, int entries[])
	{
		// l counts slots written. An entry that fails to decode takes no slot, so later entries
		// shift up, and parsing stops once entries.length slots are filled. Example "a;b": indexOf
		// gives 1, so the entry is "a" and j becomes 2; the next indexOf gives -1 but j < 3, so
		// the entry is the tail "b" and the loop breaks.
		int l = 0;
		int i;
		for(int j = 0; l < entries.length && ((i = s.indexOf(';', j)) > 0 || j < s.length());)
		{
			String entry;
			if(i > j)
				entry = s.substring(j, i).trim();
			else
				entry = s.substring(j).trim();
			Color decoded = lApplet.decodeColor(entry);
			if(decoded != null)
				entries[l++] = decoded.getRGB();
			// No later ';' was found, so the tail has just been consumed and the loop ends.
			if(i > j)
				j = i + 1;
			else
				break;
		}

	}

	/**
	 * Builds three toggle buttons in one lToggleButtonGroup, each sending its action to
	 * actionPerformed, which switches tabs.
	 */
	private lPanel makeSwitcherBox(LanguageHandler languagehandler, HoverListener hoverlistener)
	{
		lPanel panel = new lPanel();
		panel.setLayout(new GridLayout(1, 0));
		lToggleButtonGroup togglebuttongroup = new lToggleButtonGroup();
		panel.add(hsb_tab = new lToggleButton(togglebuttongroup, languagehandler.get("buttons.hsb")));
		hsb_tab.loadMnemonic();
		hsb_tab.addActionListener(this);
		hsb_tab.setDrawStyle(0);
		hoverlistener.add(hsb_tab, languagehandler.get("tips.hsb"));
		panel.add(rgb_tab = new lToggleButton(togglebuttongroup, languagehandler.get("buttons.rgb")));
		rgb_tab.loadMnemonic();
		rgb_tab.addActionListener(this);
		hoverlistener.add(rgb_tab, languagehandler.get("tips.rgb"));
		rgb_tab.setDrawStyle(0);
		panel.add(web_tab = new lToggleButton(togglebuttongroup, languagehandler.get("buttons.web")));
		web_tab.loadMnemonic();
		web_tab.addActionListener(this);
		hoverlistener.add(web_tab, languagehandler.get("tips.web"));
		web_tab.setDrawStyle(0);
		return panel;
	}

	/**
	 * Lays out the preview cell, which is not changeable, spanning two rows in column 0 with
	 * weight 1.25. Columns 1 to 8 hold the palette cells in two rows of eight, and the last cell
	 * of each row closes it with REMAINDER.
	 */
	private lPanel makePaletteBox(LanguageHandler languagehandler, HoverListener hoverlistener)
	{
		lPanel panel = new lPanel();
		panel.setBackground(Color.black);
		panel.setOpaque(true);
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		panel.setLayout(new GridBagLayout());
		// Each cell fills its grid area.
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		gridbagconstraints.weighty = 1.0D;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.gridheight = 2;
		gridbagconstraints.weightx = 1.25D;
		panel.add(color_display = new ColorCell(this, color, false), gridbagconstraints);
		color_display.addBorder(new EmptyBorder(Color.gray, 1));
		color_display.setPreferredSize(12, 30);
		hoverlistener.add(color_display, languagehandler.get("tips.color"));
		gridbagconstraints.gridheight = 1;
		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.weightx = 1.0D;
		gridbagconstraints.gridwidth = 1;
		colorCells = new ColorCell[16];
		// k runs across both loops from 0 to 15, matching the 16 colorCells and the 16 palette
		// slots.
		int k = 0;
		// Runs eight times, with i going from 7 down to 0; i == 0 marks the last cell of the row.
		for(int i = 8; --i >= 0;)
		{
			if(i == 0)
				gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;
			ColorCell colorcell = colorCells[k] = new ColorCell(this, color_palette[k++], true);
			panel.add(colorcell, gridbagconstraints);
			colorcell.addBorder(new EmptyBorder(0, 1, 1, 0));
			hoverlistener.add(colorcell, languagehandler.get("tips.color_palette"));
			gridbagconstraints.gridx++;
		}

		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = 1;
		gridbagconstraints.gridwidth = 1;
		for(int j = 8; --j >= 0;)
		{
			if(j == 0)
				gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;
			ColorCell colorcell1 = colorCells[k] = new ColorCell(this, color_palette[k++], true);
			panel.add(colorcell1, gridbagconstraints);
			colorcell1.addBorder(new EmptyBorder(0, 1, 0, 0));
			hoverlistener.add(colorcell1, languagehandler.get("tips.color_palette"));
			gridbagconstraints.gridx++;
		}

		return panel;
	}

	/**
	 * The box starts from the current color and reports to stateChanged. The hue strip below is
	 * built around the same box and gets no listener here.
	 */
	private lPanel makeHSBBox(LanguageHandler languagehandler, HoverListener hoverlistener)
	{
		lPanel panel = new lPanel();
		panel.setLayout(new BorderLayout());
		colorbox_sb = new lColorBoxSB();
		colorbox_sb.setColor(color);
		colorbox_sb.setPreferredSize(new Dimension(120, 90));
		colorbox_sb.addBorder(new ThreeDBorder());
		colorbox_sb.addChangeListener(this);
		hoverlistener.add(colorbox_sb, languagehandler.get("tips.hsb_sb"));
		panel.add(colorbox_sb, "Center");
		lColorBoxH colorboxh = new lColorBoxH(colorbox_sb);
		colorboxh.setPreferredSize(new Dimension(120, 20));
		colorboxh.setOrientation(0);
		colorboxh.addBorder(new ThreeDBorder());
		colorboxh.addBorder(new EmptyBorder(2, 0, 0, 0));
		hoverlistener.add(colorboxh, languagehandler.get("tips.hsb_h"));
		panel.add(colorboxh, "South");
		return panel;
	}

	/**
	 * Builds one slider per channel, each started from that channel of color and reporting to
	 * stateChanged.
	 */
	private lPanel makeRGBBox(LanguageHandler languagehandler, HoverListener hoverlistener)
	{
		lPanel panel = new lPanel();
		panel.setLayout(new GridLayout(0, 1));
		panel.add(colorbox_r = new lColorBoxRGB(0xffff0000, color >> 16 & 0xff));
		colorbox_r.setMaximumSize(120, 15);
		colorbox_r.addChangeListener(this);
		colorbox_r.addBorder(new ThreeDBorder2());
		hoverlistener.add(colorbox_r, languagehandler.get("tips.rgb_red"));
		panel.add(colorbox_g = new lColorBoxRGB(0xff00ff00, color >> 8 & 0xff));
		colorbox_g.setMaximumSize(120, 15);
		colorbox_g.addChangeListener(this);
		colorbox_g.addBorder(new ThreeDBorder2());
		hoverlistener.add(colorbox_g, languagehandler.get("tips.rgb_green"));
		panel.add(colorbox_b = new lColorBoxRGB(0xff0000ff, color & 0xff));
		colorbox_b.setMaximumSize(120, 15);
		colorbox_b.addChangeListener(this);
		colorbox_b.addBorder(new ThreeDBorder2());
		hoverlistener.add(colorbox_b, languagehandler.get("tips.rgb_blue"));
		return panel;
	}

	private lComponent makeWEBBox(LanguageHandler languagehandler, HoverListener hoverlistener)
	{
		palette216 = new Web216Palette(this);
		hoverlistener.add(palette216, languagehandler.get("tips.web_pal"));
		return palette216;
	}


	/**
	 * A single swatch: c is its ARGB value and drawColor the matching Color, which must be kept in
	 * step whenever c changes. Only changeable cells respond to clicks.
	 */
	static class ColorCell extends lComponent
	{

		int c;
		Color drawColor;
		boolean changeable;
		private final ColorManager owner;

		public ColorCell(ColorManager manager, int c, boolean changeable)
		{
			this.owner = manager;
			this.c = c;
			this.changeable = changeable;
			this.drawColor = new Color(this.c);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		}

		public void processMouseEvent(MouseEvent event)
		{
			super.processMouseEvent(event);
			if (!this.changeable)
				return;
			// Modifiers must match exactly, so a click with a modifier key held does nothing.
			if (event.getID() == MouseEvent.MOUSE_RELEASED)
			{
				switch (event.getModifiers())
				{
				case MouseEvent.BUTTON3_MASK:
					// Right click stores the current color in this cell
					if (this.owner.getColorInt() != this.c)
					{
						this.c = this.owner.getColorInt();
						this.drawColor = new Color(this.c);
						repaintNow();
					}
					break;
				case MouseEvent.BUTTON1_MASK:
					// Left click picks this cell's color
					this.owner.setColor(this.c);
					// setColor does not notify, so listeners are told here.
					this.owner.fireStateChanged();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Fills the inside, then draws a darker line along the top and left edges.
		 */
		public void paintContents(Graphics graphics, Dimension dimension)
		{
			graphics.setColor(this.drawColor);
			graphics.fillRect(1, 1, dimension.width - 1, dimension.height - 1);
			graphics.setColor(this.drawColor.darker());
			graphics.drawLine(0, 0, dimension.width - 1, 0);
			graphics.drawLine(0, 0, 0, dimension.height - 1);
		}
	}




	static class Web216Palette extends lComponent
	{

		/**
		 * Six channel levels in steps of 51.
		 */
		private final int[] levels;
		private int[] pixels;
		/**
		 * Index into pixels of the highlighted cell, or -1 when the current color is not in the
		 * grid.
		 */
		int current_color_index;
		Image image;
		MemoryImageSource mis;
		private final ColorManager owner;

		public Web216Palette(ColorManager manager)
		{
			this.owner = manager;
			this.levels = new int[] { 0, 51, 102, 153, 204, 255 };
			this.current_color_index = 0;
			this.pixels = new int[216];
			// Lay out the 216 web-safe colors in a 12x18 grid of two 6-wide columns
			int i = 216;
			int j = 36;
			// i counts down from 215 as the color number, with level indices red = i / 36, green =
			// i / 6 % 6 and blue = i % 6. j counts from 35 down to 0 and picks a six-cell run: row
			// m = j % 18, in the left half for j < 18 and the right half otherwise. So the left
			// half holds red levels 0 to 2 and the right half 3 to 5. For example, j = 0 writes i
			// = 5 down to 0 into pixels 5 to 0, giving pixel 0 black and pixel 5 full blue.
			while (--j >= 0)
			{
				int m = j % 18;
				int k = j < 18 ? 0 : 6;
				int n = 6;
				while (--n >= 0)
				{
					i--;
					this.pixels[12 * m + k + n] = 0xFF000000 | this.levels[i / 36] << 16 | this.levels[i / 6 % 6] << 8 | this.levels[i % 6];
				}
			}

			this.mis = new MemoryImageSource(12, 18, this.pixels, 0, 12);
			this.image = createImage(this.mis);
			// Animated mode is needed so the newPixels call in doMouse reaches the image after a
			// cell is overwritten.
			this.mis.setAnimated(true);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		/**
		 * Draws the image stretched to the component, then 17 horizontal and 11 vertical grid
		 * lines at i*(height-1)/18 and j*(width-1)/12. The selected cell gets a black frame one
		 * pixel outside a white one, using the same cell edges.
		 */
		public void paintContents(Graphics graphics, Dimension dimension)
		{
			if (this.image != null)
				graphics.drawImage(this.image, 0, 0, dimension.width - 1, dimension.height - 1, this);
			graphics.setColor(Color.black);
			graphics.drawRect(0, 0, dimension.width - 1, dimension.height - 1);
			int i = 18;
			while (--i > 0)
			{
				int k = i * (dimension.height - 1) / 18;
				graphics.drawLine(0, k, dimension.width - 1, k);
			}
			int j = 12;
			while (--j > 0)
			{
				int m = j * (dimension.width - 1) / 12;
				graphics.drawLine(m, 0, m, dimension.height - 1);
			}
			if (this.current_color_index >= 0)
			{
				int column = this.current_color_index % 12;
				int row = this.current_color_index / 12;
				int right = (column + 1) * (dimension.width - 1) / 12;
				int bottom = (row + 1) * (dimension.height - 1) / 18;
				int x = column * (dimension.width - 1) / 12;
				int y = row * (dimension.height - 1) / 18;
				int w = right - x;
				int h = bottom - y;
				graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
				graphics.setColor(Color.white);
				graphics.drawRect(x, y, w, h);
			}
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(120, 180);
		}

		public Dimension getMinimumSize()
		{
			return new Dimension(120, 50);
		}

		/**
		 * Searches from index 215 downward, so when a color sits in several cells the highest
		 * index wins. A color not in the grid clears the highlight to -1. Repaints only on a
		 * change.
		 */
		public void setColor(int rgb)
		{
			int i = 216;
			while (--i >= 0)
			{
				if (rgb == this.pixels[i])
				{
					if (this.current_color_index == i)
						return;
					this.current_color_index = i;
					repaint();
					return;
				}
			}
			if (this.current_color_index == -1)
				return;
			this.current_color_index = -1;
			repaint();
		}

		public void processMouseEvent(MouseEvent event)
		{
			super.processMouseEvent(event);
			// Both a press and a drag pick cells.
			if (event.getID() != MouseEvent.MOUSE_PRESSED)
				return;
			doMouse(event);
		}

		public void processMouseMotionEvent(MouseEvent event)
		{
			super.processMouseMotionEvent(event);
			if (event.getID() != MouseEvent.MOUSE_DRAGGED)
				return;
			doMouse(event);
		}

		/**
		 * Maps the point to a cell with the same scale the painting uses, e.g. width 121 and x =
		 * 60 give column 720 / 120 = 6. The result is clamped to 0..11 and 0..17 for drags outside
		 * the component.
		 */
		private void doMouse(MouseEvent event)
		{
			Dimension size = getSize();
			int i = event.getX() * 12 / (size.width - 1);
			int j = event.getY() * 18 / (size.height - 1);
			if (i < 0)
				i = 0;
			if (j < 0)
				j = 0;
			if (i > 11)
				i = 11;
			if (j > 17)
				j = 17;
			int k = i + j * 12;
			// A held right button writes the current color into the cell and pushes that one pixel
			// to the image, without selecting the cell or notifying anyone.
			if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			{
				this.pixels[k] = this.owner.getColorInt();
				this.mis.newPixels(i, j, 1, 1);
				repaint();
				return;
			}
			// Reselecting the same cell does nothing, so a drag within one cell fires only once.
			if (this.current_color_index == k)
				return;
			this.current_color_index = k;
			// The index is set before the owner is updated. The owner's setColor may call back
			// into this palette's setColor, which then finds this cell selected unless the same
			// color sits at a higher index.
			this.owner.setColor(this.pixels[k]);
			repaint();
			this.owner.fireStateChanged();
		}
	}

}
