/*
 * Runs a four-level menu: a main list, a list of four config slots, an action list for the chosen
 * slot, and a confirmation dialog that empties that slot. The constructor builds a StateMachine
 * table, and show loads strings and frames and then enters state 0. update reads queued key
 * events: '4' and '6' move the cursor, '5' acts on the entry under it, and '#' or the back key
 * steps back one state. Entries live in two parallel vectors, labels and types, which buildMenu
 * refills for modes 0, 1 and 2. paint draws the entry under the cursor in a bar with arrows at
 * both ends, or the dialog in state 3.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenuScreen extends Scene implements Tickable
{
	/**
	 * Makes paint start playback only once, on its first call.
	 */
	private boolean firstFrame = true;
	/**
	 * Index into labels and types; moveCursor keeps it in range while the list is non-empty.
	 */
	public int cursor;
	public final Vector labels = new Vector();
	public final Vector types = new Vector();
	/**
	 * Flipped by update every 250 ms of elapsed time.
	 */
	private boolean blinkOn;
	private long blinkTimer;
	/**
	 * Chosen config slot; clearItems does not reset it, so buildMenu mode 1 puts the cursor back
	 * on it.
	 */
	public int selectedIndex;
	private final Scene parentScreen;
	private StateMachine state;


	public ItemMenuScreen( GameScreen game, Scene parent )
	{
		super( game );
		this.parentScreen = parent;
		// Rows are states 0 to 3 and columns are the two values passed to setState. Column 0 moves
		// forward one state and column 1 moves back one. State 0 has no backward move and state 3
		// has no forward move, so both stay put.
		int[][] transitions = new int[ 4 ][ 2 ];

		// 默认每个状态都转移到自身
		for ( int row = transitions.length - 1; row >= 0; --row )
		{
			for ( int col = transitions[ row ].length - 1; col >= 0; --col )
			{
				transitions[ row ][ col ] = row;
			}
		}

		transitions[ 0 ][ 0 ] = 1;
		transitions[ 1 ][ 1 ] = 0;
		transitions[ 1 ][ 0 ] = 2;
		transitions[ 2 ][ 1 ] = 1;
		transitions[ 2 ][ 0 ] = 3;
		transitions[ 3 ][ 1 ] = 2;
		this.state = new StateMachine( transitions, this );
	}


	public final void show()
	{
		// Lazily creates the 360x220 offscreen image and its graphics once, then loads settings
		// and writes them straight back.
		this.strings = this.game.loadStrings( 2 );

		if ( this.game.image == null )
		{
			this.game.image = Image.createImage( 360, 220 );
			this.game.graphics = this.game.image.getGraphics();
			this.game.loadSettings();
			this.game.saveSettings();
		}

		ResourceBundle bundle = this.loadBundle();
		this.loadFrame( bundle, 6 );
		this.loadFrame( bundle, 26 );
		this.loadFrame( bundle, 27 );
		this.loadFrame( bundle, 4 );
		this.loadFrame( bundle, 5 );
		this.loadFrame( bundle, 2 );
		this.loadFrame( bundle, 3 );
		this.state.enter( 0 );
		this.visible = true;
	}


	public final void paint( Graphics g )
	{
		// Asks for track 0 on every frame.
		this.game.playTrack( 0 );

		if ( this.firstFrame )
		{
			this.firstFrame = false;
			this.game.startPlayback();
		}

		int width = this.game.getWidth();
		int height = this.game.getHeight();
		g.setColor( 0 );
		g.fillRect( 0, 0, width, height );
		// Anchor 3 is HCENTER|VCENTER and 17 is HCENTER|TOP. Anchors 6 and 10 below are LEFT and
		// RIGHT combined with VCENTER.
		int centerX = width >> 1;
		g.drawImage( this.images[ 6 ], centerX, height >> 1, 3 );
		int lineHeight = g.getFont().getHeight() + 3;
		// Half the space below the baseline, used to centre text vertically in a row. lineHeight
		// adds 3 px of spacing to the font height.
		int textOffset = ( g.getFont().getHeight() - g.getFont().getBaselinePosition() ) >> 1;

		// 底部按钮区域的 y 坐标
		int barY = height * 4 / 5;

		// State 3 shows a wrapped message inside a dialog, and drawDialog returns the y where the
		// text starts.
		if ( this.state.state == 3 )
		{
			Vector lines = this.game.wrapText( this.strings[ 19 ], width - 6 );
			int textY = this.game.drawDialog( g, lines.size() * lineHeight + 4, this, this.strings[ 18 ], 2 ) + textOffset;
			centerX = width >> 1;

			for ( Enumeration e = lines.elements(); e.hasMoreElements(); textY += lineHeight )
			{
				g.drawString( e.nextElement().toString(), centerX, textY, 17 );
			}
		}
		else
		{
			// In states 1 and 2 the bar is three rows tall and grows upward from barY. With height
			// 220 and lineHeight 19, barY is 176, barTop is 136 and the bar ends at 195.
			int barTop;

			// 判断状态机的当前state，画菜单
			if ( this.state.state == 0 )
			{
				// 画按钮区域的背景
				g.setColor( -4424704 );
				g.fillRect( 0, barY, width, lineHeight + 2 );

				// 顶部线条
				g.setColor( 0 );
				g.drawLine( 0, barY - 1, width, barY - 1 );

				// 画底部线条
				g.drawLine( 0, barY + lineHeight + 2, width, barY + lineHeight + 2 );

				// 画文字的颜色
				g.setColor( -4096 );
				// 画出当前选中的菜单文字（稍微向下偏移1px）
				g.drawString( this.labels.elementAt( this.cursor ).toString(), centerX, barY + 1 + textOffset, 17 );

				// barY的值被修改成了文字的y坐标，用于画左右箭头
				barY += ( lineHeight + 2 ) >> 1;

			}
			else if ( this.state.state == 1 )
			{
				// 按钮栏的顶部 y 坐标
				barTop = barY - ( ( lineHeight << 1 ) + 2 );
				// 按钮栏的高度
				int barHeight = lineHeight * 3 + 2;

				// 画按钮区域的背景
				g.setColor( -4424704 );
				g.fillRect( 0, barTop, width, barHeight );

				// 顶部线条
				g.setColor( 0 );
				g.drawLine( 0, barTop - 1, width, barTop - 1 );

				// 画底部线条
				g.drawLine( 0, barTop + barHeight, width, barTop + barHeight );

				// 画文字的颜色
				g.setColor( -4096 );
				// 画标题
				g.drawString( this.strings[ 22 ], centerX, barTop + 1 + textOffset, 17 );

				barTop += 1 + lineHeight;

				// Entries past the config array, such as the back entry added after the slots, are
				// drawn without a number.
				if ( this.cursor < this.game.configs.length )
				{
					// A ready slot shows its number, a rating string taken from index 6 onward,
					// and the label. Otherwise the slot shows only its number and label.
					if ( this.game.configs[ this.cursor ].ready )
					{
						g.drawString(
								( this.cursor + 1 ) + "." + this.strings[ this.game.getStarRating( this.game.configs[ this.cursor ].type ) + 6 ]
										+ " " + this.labels.elementAt( this.cursor ), centerX, barTop + textOffset, 17 );
					}
					else
					{
						g.drawString(
								( this.cursor + 1 ) + "." + this.labels.elementAt( this.cursor ), centerX, barTop + textOffset, 17 );
					}
				}
				else
				{
					g.drawString( this.labels.elementAt( this.cursor ).toString(), centerX, barTop + textOffset, 17 );
				}

				// barY的值被修改成了文字的y坐标，用于画左右箭头
				barY = barTop + ( ( lineHeight + 2 ) >> 1 );
			}
			else if ( this.state.state == 2 )
			{
				// 按钮栏的顶部 y 坐标
				barTop = barY - ( ( lineHeight << 1 ) + 2 );
				// 按钮栏的高度
				int barHeight = lineHeight * 3 + 2;

				// 画按钮区域的背景
				g.setColor( -4424704 );
				g.fillRect( 0, barTop, width, barHeight );

				// 顶部线条
				g.setColor( 0 );
				g.drawLine( 0, barTop - 1, width, barTop - 1 );

				// 画底部线条
				g.drawLine( 0, barTop + barHeight, width, barTop + barHeight );

				// 画文字的颜色
				g.setColor( -4096 );
				// 画标题
				g.drawString( this.strings[ 22 ], centerX, barTop + 1 + textOffset, 17 );
				// 画选中项的信息
				barTop += 1 + lineHeight;

				// Row two names the slot chosen in state 1, and row three shows the action under
				// the cursor.
				g.drawString(
						( this.selectedIndex + 1 ) + "." + this.strings[ this.game.getStarRating( this.game.configs[ this.selectedIndex ].type ) + 6 ]
								+ " " + this.game.configs[ this.selectedIndex ].name, centerX, barTop + textOffset, 17 );

				barTop += lineHeight;
				g.drawString( this.labels.elementAt( this.cursor ).toString(), centerX, barTop + textOffset, 17 );

				barY = barTop + ( ( lineHeight + 2 ) >> 1 );
			}

			// 画菜单的左右箭头
			g.drawImage( this.images[ 4 ], 6, barY, 6 );
			g.drawImage( this.images[ 5 ], width - 6, barY, 10 );
		}
	}


	public final void update(long elapsed)
	{
		this.blinkTimer -= elapsed;

		if (this.blinkTimer <= 0L)
		{
			this.blinkTimer = 250;
			this.blinkOn = !this.blinkOn;
		}

		int[] keyEvent;
		while ((keyEvent = this.game.pollKeyEvent()) != null)
		{
			// Only events whose first element is 1 are acted on. A '#' or back key press steps
			// back one state, so state 0 stays at 0.
			if ((keyEvent[1] == '#' || keyEvent[1] == GameScreen.backKeyCode) && keyEvent[0] == 1)
			{
				this.state.setState(1);
			}
			else if (this.state.state == 3)
			{
				// Confirming in state 3 renames the slot, marks it not ready and saves. It then
				// steps back twice, from 3 to 2 to 1, and drops the queued keys so they are not
				// replayed in the slot list.
				if (keyEvent[1] == '5' && keyEvent[0] == 1)
				{
					this.game.configs[this.selectedIndex].name = this.strings[20];
					this.game.configs[this.selectedIndex].ready = false;
					this.game.saveSettings();
					this.state.setState(1);
					this.state.setState(1);
					this.game.resetKeyQueue();
					return;
				}
			}
			else if (this.state.state == 0 || this.state.state == 1 || this.state.state == 2)
			{
				if (keyEvent[1] == '4' && keyEvent[0] == 1)
				{
					this.moveCursor(-1, true);
				}
				else if (keyEvent[1] == '6' && keyEvent[0] == 1)
				{
					this.moveCursor(1, true);
				}
				else if (keyEvent[1] == '5' && keyEvent[0] == 1)
				{
					// Entry types decide the action: 0 opens the slot list, 1 a message box, 2 and
					// 3 toggle sound, 5 the sub menu, 6 returns to the parent, 7 exits, 8 goes
					// back, 4 asks for confirmation and 9 or above starts a level.
					int type = this.getCurrentType();

					if (this.state.state == 0)
					{
						if (type == 1)
						{
							this.game.setScene(new MessageBox(this.game, 1, 0, 1, 2, this));
						}
						else if (type == 5)
						{
							this.game.setScene(new LoadingBars(this.game, new SubMenuScreen(this.game, this)));
						}
						else
						{
							if (type != 2 && type != 3)
							{
								if (type == 7)
								{
									this.game.midlet.destroyApp(true);
								}
								else if (type == 6)
								{
									this.game.stopPlayback();
									this.game.setScene(new LoadingBars(this.game, this.parentScreen));
								}
								else
								{
									this.state.setState(0);
								}
							}
							else
							{
								this.game.soundOn = !this.game.soundOn;
								if (!this.game.soundOn)
								{
									this.game.stopPlayback();
								}
								else
								{
									this.game.startPlayback();
								}

								this.game.saveSettings();

								if (type == 2)
								{
									// Swaps the entry in place, so the label and type always
									// describe the action the next press will take.
									this.setItem(this.cursor, this.strings[4], 3);
								}
								else if (type == 3)
								{
									this.setItem(this.cursor, this.strings[3], 2);
								}
							}
						}
					}
					else
					{
						// Type 8 is the back entry in both the slot list and the action list.
						if (type == 8)
						{
							this.state.setState(1);
							return;
						}

						if (this.state.state == 1)
						{
							this.selectedIndex = this.cursor;
							// Picking an empty slot first asks for a name instead of opening its
							// action list.
							if (!this.game.configs[this.selectedIndex].ready)
							{
								this.game.setScene(new NameEntryScreen(this.game, this, this.strings[23], 6));
								return;
							}
						}
						else if (type >= 9)
						{
							this.game.stopPlayback();
							this.game.setScene(new LevelScreen(this.game, this.game.configs[this.selectedIndex]));
							return;
						}

						// In state 1 this opens the action list, and in state 2 (type 4) the
						// confirmation dialog.
						this.state.setState(0);
					}
					return;
				}
			}
		}
	}


	public final void hide()
	{
	}


	/**
	 * Each mode clears the list first, which also resets the cursor to 0.
	 */
	public final void buildMenu( int mode )
	{
		if ( mode == 0 )
		{
			this.clearItems();

			// Only a menu with a parent offers the type 6 return entry.
			if ( this.parentScreen != null )
			{
				this.addItem( this.strings[ 25 ], 6 );
			}

			this.addItem( this.strings[ 1 ], 0 );

			if ( this.game.soundOn )
			{
				this.addItem( this.strings[ 4 ], 3 );
			}
			else
			{
				this.addItem( this.strings[ 3 ], 2 );
			}

			this.addItem( this.strings[ 24 ], 5 );
			this.addItem( this.strings[ 0 ], 1 );
			this.addItem( this.strings[ 2 ], 7 );
			return;
		}

		if ( mode == 1 )
		{
			this.clearItems();

			for ( int slot = 0; slot < 4; ++slot )
			{
				// Adds the config object itself as the label, so paint shows it through its string
				// form.
				this.addItem( this.game.configs[ slot ], slot );
			}

			this.addItem( this.strings[ 5 ], 8 );
			this.cursor = this.selectedIndex;
			return;
		}

		if ( mode == 2 )
		{
			this.clearItems();
			this.addItem( this.strings[ 21 ], 9 );
			this.addItem( this.strings[ 18 ], 4 );
			this.addItem( this.strings[ 5 ], 8 );
		}
	}


	public final void onSuspend( int reason )
	{
	}


	/**
	 * Appends to both vectors together so that the same index gives an entry's label and its type.
	 */
	public final void addItem( Object label, int type )
	{
		this.types.addElement( new Integer( type ) );
		this.labels.addElement( label );
	}


	public final void setItem( int index, Object label, int type )
	{
		this.types.setElementAt( new Integer( type ), index );
		this.labels.setElementAt( label, index );
	}


	public final void clearItems()
	{
		this.types.removeAllElements();
		this.labels.removeAllElements();
		this.cursor = 0;
	}


	/**
	 * With wrap on, the cursor wraps around by one list length. For example, with 6 entries,
	 * cursor 0 and delta -1, the result is -1 + 6 = 5. With wrap off it is clamped to the ends.
	 */
	public final void moveCursor( int delta, boolean wrap )
	{
		this.cursor += delta;

		if ( this.cursor < 0 )
		{
			if ( wrap )
			{
				this.cursor += this.labels.size();
				return;
			}

			this.cursor = 0;
			return;
		}

		if ( this.cursor >= this.labels.size() )
		{
			if ( wrap )
			{
				this.cursor -= this.labels.size();
				return;
			}

			this.cursor = this.labels.size() - 1;
		}
	}


	/**
	 * Throws if the list is empty, because Vector.elementAt rejects index 0 on an empty vector.
	 */
	public final int getCurrentType()
	{
		return ( ( Integer ) this.types.elementAt( this.cursor ) ).intValue();
	}
}
