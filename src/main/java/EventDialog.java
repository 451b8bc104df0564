/*
 * Loads a map's events from its event.txt, keeps a state index for each event on each map, and
 * runs events as queued command lists that can open typed-out dialogs. loadEvents fills the tables
 * for the current map. queueEvent, and resetEvents through runEvent, turn an event's current state
 * text into a Vector whose first element is the event index and whose other elements are
 * "code@args" commands. processQueue runs the head command and keeps draining until a dialog
 * opens, the queue empties, or a command hands control to another screen. drawDialog is called
 * each frame to reveal dialog text, and for the IDs 5 and 53 it pages forward or resumes the queue
 * once the text is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class EventDialog {

	/**
	 * Index into GameText.mapFolders of the loaded map; picks the eventStates row that the loaded
	 * tables belong to.
	 */
	int currentMap = 0;
	/**
	 * Counts frames spent waiting at the end of a page or dialog; it is reset while text is still
	 * being revealed, so the MIDI player is stopped only on the first waiting frame.
	 */
	public static int stepCount = 0;
	/**
	 * Per event and per state, the text read from event.txt: a command count followed by
	 * comma-separated commands.
	 */
	String[][] eventTexts;
	/**
	 * Per event and per state, [0] is a kind (3 queues the commands on reset, 0 may set the layer
	 * 3 flag) and [1] is an object value, where values above 1000 address an actor.
	 */
	int[][][] eventTable;
	int[] tileIndex;
	/**
	 * Per map, the current state index of each event; -1 means the event is off, and queueEvent
	 * and runEvent then ignore it. Rows are allocated the first time a map is loaded or written
	 * to.
	 */
	int[][] eventStates = new int[GameText.mapFolders.length][];
	/**
	 * 1 once the eventStates row of that map exists, so that reloading the map keeps earlier
	 * states.
	 */
	int[] mapLoaded = new int[GameText.mapFolders.length];
	
	
	/**
	 * Pending command lists; element 0 of each list is the event index as a string.
	 */
	Vector eventQueue;
	
	/**
	 * Selects the layout row and the portraitSlots slot of the current dialog.
	 */
	int dialogMode = 0;
	int[]  portraitSlots = new int[3];
	String[]  dialogLines;
	
	
	/**
	 * Set by dialog, costume and film commands; cleared at the start of each processQueue pass and
	 * when a dialog closes.
	 */
	boolean busy = false;
	
	/**
	 * Index in dialogLines of the first line on the current page; grows by linesPerPage with each
	 * page.
	 */
	public int lineOffset = 0;
	
	/**
	 * Line within the page that is being typed; lines before it are drawn in full.
	 */
	public int lineIndex = 0;
	
	public int linesPerPage = 3;
	
	/**
	 * Pixel width of the current line revealed so far; drawText uses it as the clip width.
	 */
	public int charPos = 0;
	
	/**
	 * Wraps from 100 to 0; (tick / 3) % 2 turns the waiting caret on for three frames and off for
	 * three.
	 */
	int tick = 0;
	
	/**
	 * Caret color while waiting: green while more can follow, red once the last line is reached.
	 */
	int textColor = 0x00FF00;
	
	// per dialog mode: text x, text y, lines per page, wrap width
	public int[][] layout = { 
			{ 33,	GameScreen.screenHeight/2-12, 3, GameScreen.screenWidth-61-10 } ,
			{ 74,  GameScreen.screenHeight - Math.max( 71, TextUtil.fontHeight * 3 + 15 ) + 9, 3, GameScreen.screenWidth-61-28 } ,
			{ 14,  GameScreen.screenHeight - Math.max( 71, TextUtil.fontHeight * 3 + 15 ) + 9, 3, GameScreen.screenWidth-61-28 } , 
			{ 45, 95, 3, 173 }
		};

	/**
	 * Drops all table and queue references; the object cannot queue events after this because
	 * eventQueue is null.
	 */
	public final void release() {
		if ( eventTexts != null )
			eventTexts = null;
		if ( eventStates != null )
			eventStates = null;
		if ( mapLoaded != null )
			mapLoaded = null;
		if ( tileIndex != null)
			tileIndex = null;
		if ( eventTable != null )
			eventTable = null;
		if ( eventQueue != null )
			eventQueue = null;
		if ( dialogLines != null )
			dialogLines = null; 
		
	}
	
	public EventDialog() {
		eventQueue = new Vector();
		
		initArrays();
	}

	/**
	 * Replaces the queue with an empty one and re-applies each event's current state through
	 * runEvent, which can enqueue command lists but does not run them.
	 */
	public final void resetEvents() {
		eventQueue = null;
		eventQueue = new Vector();
		if (eventTable != null) {
			TextUtil.printLine("event_info.length=" + eventTable.length);
			for (int m = 0; m < eventTable.length; m++)
				runEvent(m);
		}
	}

	/**
	 * Each frame does exactly one of three things: reveals more of the current line, acts at the
	 * end of a page or of the dialog, or moves on to the next line. Only the IDs 5 and 53 let the
	 * dialog page forward or close; for any other ID it waits at the end of a page.
	 */
	public final void drawDialog(  ImageCache headImages , int ID) {
		try{			
			tick++;
			if (tick > 100) {
				tick = 0;
			}
			switch (dialogMode)
			{
			 
				case 0:
				case 1:
				case 2:   
					
					// left portrait
					if ( portraitSlots[1] > 0 ){
					 	int index_art=portraitSlots[1];
				 
						
						// Portrait numbers above 4 reuse the same strip, so 5 selects the first
						// picture, whose source x is (1 - 1) * 61 = 0, and 6 selects x 61.
						if ( portraitSlots[1] > 4 ) {
						 	index_art=portraitSlots[1]- 4;
						
						}
					 
						 // The panel is at least 71 pixels tall, or three font lines plus 15 when
						 // that is more; with a font height of 20 it is 75. It is drawn only when
						 // a portrait is shown.
						 drawPanel( headImages , 0,
							 GameScreen.screenHeight - Math.max( 71, TextUtil.fontHeight * 3 + 15 ) ,
							 GameScreen.screenWidth, Math.max( 71, TextUtil.fontHeight * 3 + 15 ),
							 0xA78F4F   );
						
					 	TextUtil.drawSprite( Game.headImage, 14,GameScreen.screenHeight - 56 - 6, 0 + (index_art - 1) * 61, 0, 61, 56 );
				 }
					
					// right portrait
					if (portraitSlots[2] > 0){
						
					 	int index_art=portraitSlots[2];
					 
						
						if ( portraitSlots[2] > 4 ) {
						 	index_art=portraitSlots[2]- 4;
						
						}
					 
						 drawPanel( headImages , 0,
							 GameScreen.screenHeight - Math.max( 71, TextUtil.fontHeight * 3 + 15 ) ,
							 GameScreen.screenWidth, Math.max( 71, TextUtil.fontHeight * 3 + 15 ),
							 0xA78F4F   );
						
					 	TextUtil.drawSprite( Game.headImage, GameScreen.screenWidth - 61 - 14 , GameScreen.screenHeight - 56 - 6, 0 + (index_art-1) * 61, 0, 61, 56 );
					}
					
					
					
					//draw dialog text
					GameScreen.graphics.setColor( 0xFFFFFF);
					// Lines after lineIndex are not drawn yet; the current line is clipped to
					// charPos so it appears to be typed.
					for (int m = 0; m < layout[dialogMode][2]; m++) {
						if (m < lineIndex) //draw text for completed lines
							drawText(dialogLines[lineOffset + m], layout[dialogMode][0], layout[dialogMode][1] + m * TextUtil.fontHeight, GameScreen.graphics.getFont().stringWidth(dialogLines[lineOffset + m]), TextUtil.fontHeight);
						
						if ( m==lineIndex ) //draw text for current line
							drawText(dialogLines[lineOffset + m], layout[dialogMode][0], layout[dialogMode][1] + m * TextUtil.fontHeight, charPos, TextUtil.fontHeight);
					} 
					
					

					// The line is not fully shown yet, so this frame only advances the reveal and
					// skips the end-of-page and end-of-dialog checks.
					if (charPos < GameScreen.graphics.getFont().stringWidth(dialogLines[lineOffset + lineIndex])) {
						
						
						stepCount = 0;
						//caret
						TextUtil.fillRect(layout[dialogMode][0] + charPos, layout[dialogMode][1] + lineIndex * TextUtil.fontHeight + 3, 2, TextUtil.fontHeight - 5, 0x00FF00);
						// reveal the current line two characters at a time
						charPos += GameScreen.graphics.getFont().stringWidth("的地");
						// Clamping makes charPos equal to the full width, so the next frame's
						// check at the top sees the line as done.
						if (charPos > GameScreen.graphics.getFont().stringWidth(dialogLines[lineOffset + lineIndex])) {
							charPos = GameScreen.graphics.getFont().stringWidth(dialogLines[lineOffset + lineIndex]);
						}
						break;
					}
					
					
					if ((tick / 3) % 2 == 0) {
						//blinking caret
						TextUtil.fillRect(layout[dialogMode][0] + charPos, layout[dialogMode][1] + lineIndex * TextUtil.fontHeight + 3, 2, TextUtil.fontHeight - 5, textColor);
					}
					
					
					//end of dialog reached
					if (lineIndex + lineOffset == dialogLines.length - 1) {
						// stepCount is 1 only on the first waiting frame, so the music is stopped
						// once per wait.
						stepCount++;
						if (stepCount == 1)  
							MidiPlayer.stopPlayer();
						 
						textColor = 0xFF0000;
						switch (ID)
						{
							case 5:
							case 53:
									 
									// A result of 2 means the queue is empty, so the dialog
									// closes, state 19 goes back to 4 and the portraits are
									// cleared. A result of 1 means case 50 has already loaded a
									// new dialog, which is drawn from the next frame.
									if (processQueue() > 1) {
										textColor = 0x00FF00;
										
										if ( Game.gameState==19 ) {		
											Game.gameState = 4;
										}
							
												Game.releaseHeadImages();
																			
											busy = false;
											portraitSlots[0] = 0;
											portraitSlots[1] = 0;
											portraitSlots[2] = 0;
											
									}
								break;
								
							default:
								break;
						}

						

						break;
					}
					

					//end of page reached
					if (lineIndex == linesPerPage - 1) {
						stepCount++;
						if (stepCount == 1)  
							MidiPlayer.stopPlayer(); 
						switch (ID)
						{
							case 5:
							case 53:
									MidiPlayer.stopPlayer();
									MidiPlayer.play( GameScreen.midiTyped );
									textColor = 0x00FF00;
								lineOffset += linesPerPage;
								lineIndex = 0;
								charPos = 0;
								break;
								
							default:
								break;
						}

						break;
					}

					 
					// The line is done and is neither the last of the page nor of the dialog, so
					// typing moves to the next line.
					charPos = 0;
					lineIndex++;
					
					break;
			}
		}catch (Exception ex1) {
			// Any exception only ends this frame's drawing; the dialog state is left as it was.
			System.out.println("DrawDialog=");
		}}

	/**
	 * Builds a frame from a 3x3 grid of 34x24 tiles in the image: corners at source x 0 or 68 and
	 * y 0 or 48, edges in between, and the interior filled with color. Corners are drawn last so
	 * they cover any edge tile that runs past them.
	 */
	public static void drawPanel( ImageCache image , int screenX, int screenY, int width, int height, int color) {
		int max;
		int i;
		//top and bottom edges
		max = (width - 34) / 34;
		for (i=0;i<max; i++) {
			//top
			TextUtil.drawSprite( image, screenX + (1 + i) * 34, screenY, 34, 0, 34, 24);
			//bottom
			TextUtil.drawSprite( image, screenX + (1 + i) * 34, screenY + height - 24, 34, 48, 34, 24);
		}
		// For a height of 71 this gives 47 / 24 = 1 side tile at y offset 24, and the fill is 71 -
		// 48 = 23 pixels tall.
		max = (height - 24) / 24;
		for (i=0;i<max; i++) {
			//left
			TextUtil.drawSprite( image, screenX, screenY + (1 + i) * 24, 0, 24, 34, 24);
			//right
			TextUtil.drawSprite( image, screenX + width - 34, screenY + (1 + i) * 24, 68, 24, 34, 24);
		}
		TextUtil.fillRect(screenX + 34, screenY + 24, width-68, height-48, color);
		//top left
		TextUtil.drawSprite( image, screenX, screenY, 0, 0, 34, 24);
		//top right
		TextUtil.drawSprite( image, screenX + width - 34, screenY, 68, 0, 34, 24);
		//bottom left
		TextUtil.drawSprite( image, screenX, screenY + height - 24, 0, 48, 34, 24);
		//bottom right
		TextUtil.drawSprite( image, screenX + width - 34, screenY + height - 24, 68, 48, 34, 24);
	}
	
	
	// runs queued events; returns 1 when a dialog was opened, 2 when the queue is done
 public final int processQueue() {
		// Held outside the try so that the code after the catch can drop the command that failed.
		Vector vector = null;
		String eventData = null;

		try {
		
		if (eventTable == null)
			return 0;
		
		if (eventQueue.size() <= 0) {
			return 2;
		}
		vector = (Vector) eventQueue.elementAt(0);
		// A list holding only its event index has nothing left to run.
		if (vector.size() <= 1) {
			eventQueue.removeElementAt(0);
			return 0;
		}
		eventData = (String) vector.elementAt(1);
		// Commands take the form code@args; the code is the number before the first '@', so
		// "50@..." gives 50.
		int eventID = Integer.parseInt(eventData.substring(0, eventData
				.indexOf("@")));
		String args = eventData.substring(eventData.indexOf("@") + 1, eventData
				.length());

		TextReader textreader;
		busy = false;
		
		int state;
		
		switch (eventID) {
			
			// Sets the state of an event on the current map. The args hold an event index and a
			// state, and an index of -1 means the event that queued this list. State -1 turns the
			// event off and stops its actor; any other state updates the layer 3 flag at the
			// event's tile and is applied again through runEvent, which can append new commands to
			// the queue.
			case 10:
				
				textreader = new TextReader();
				textreader.setSource(args);
				int MapObjectIndex =   textreader.readInt( "#", true );
				int k =   textreader.readLastInt(); 
				
				if (MapObjectIndex == -1) {
					MapObjectIndex = Integer.parseInt( (String) vector.elementAt(0));
				}
				
				if (k == -1) {
					eventStates[currentMap][ MapObjectIndex] = k;  
					
					if ( Game.objectSet.tileIds[ MapObjectIndex ] > 1000 ) {
						 Game.objectSet. objects[ Game.objectSet.tileIds[ MapObjectIndex ]-1000 ].stop();
					}
					
					
					vector.removeElementAt(1);

				} else {
					
					eventStates[currentMap][ MapObjectIndex] = k;
					
					if ( eventTable[ MapObjectIndex ][k][0] != 0  )  
						Game.tileLayers[3][tileIndex[ MapObjectIndex  ] % Game.mapWidth][tileIndex[ MapObjectIndex ] / Game.mapWidth] = 0;
					if ( eventTable[ MapObjectIndex ][k][0] == 0 ) 
						Game.tileLayers[3][tileIndex[ MapObjectIndex  ] % Game.mapWidth][tileIndex[ MapObjectIndex ] / Game.mapWidth] = 1;

					if ( eventTable[MapObjectIndex][k][1] > 1000  ) {
						// The named object's actor takes the state. A value of 1003 gives actor
						// state 2.
						Game.objectSet. objects[ Game.objectSet.tileIds[  MapObjectIndex ]-1000 ].kind = eventTable[MapObjectIndex][k][1] -1 - 1000; 

						Game.tileLayers[3][tileIndex[ MapObjectIndex  ] % Game.mapWidth][tileIndex[ MapObjectIndex ] / Game.mapWidth] = 1;
					}
					else{
							
						Game.objectSet.tileIds[ MapObjectIndex] = eventTable[MapObjectIndex][k][1];
					} 

					busy = false;
					vector.removeElementAt(1);
					runEvent(MapObjectIndex);
				}
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

			 
	        // Runs further commands until one opens a dialog (1) or the queue is empty (2);
	        // results of 0, including those of commands that switch screens, keep the loop going.
	        int mapindex_=0;
	        do {
	        	mapindex_=processQueue();
	        
	        	if ( mapindex_==1 ) {
	        		return 1;
	        	}
	        } while (mapindex_ <= 1);
	         
				return 2;        
			
				 
			// Sets the state of an event on any map named by its folder. The event number is
			// 1-based, hence ia - 1. If no folder matches, state stays -1, the array access
			// throws, and the command is dropped after the outer catch.
			case 15:
				
				textreader = new TextReader();
				textreader.setSource(args);
				 System.out.println("args=" + args);
			        
				String S =   textreader.readString( "#", true );
				  
				int ia =   textreader.readInt( "#", true );
				 
				int k_=    textreader.readLastInt();

				state=-1;
			     for(int j=0; j<GameText.mapFolders.length ;j++)
			     if(  S.equals( GameText.mapFolders[j ]) ){  
			    	   System.out.println("map "+GameText.mapFolders[j ]+"  "+S);
			    	   state=j;
			    	   break;
			     } 
				 
				
			 
					// A map not visited yet gets its states now, sized by its event file, and
					// keeps them when it is first loaded.
					if (mapLoaded[state] == 0) {
						textreader.open(GameText.mapFolders[state] + "/event.txt");
						eventStates[state] = new int[textreader.readInt(";", true)];
						mapLoaded[state] = 1;
					}
					eventStates[state][ia-1] = k_; 

					vector.removeElementAt(1);
		 
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

			 int mapindex=0;
	        do {
	        	mapindex=processQueue();
	        
	        	if ( mapindex==1 ) {
	        		return 1;
	        	}
	        } while (mapindex <= 1);
	         
				return 2;        
				 
				 
			// Opens a dialog. The args give the mode, the portrait number for the slot of that
			// mode, and the text, which is wrapped to the mode's width. The other slots become -1
			// so no portrait is drawn for them. Returning 1 stops every drain loop so that
			// drawDialog takes over.
			case 50: // dialog
				
				if ( Game.gameState != 19 ) {
					
					 Game.switchState( 19 ); 					
				}
				else {
					MidiPlayer.play( GameScreen.midiTyped );
				}
				busy = true;
				textreader = new TextReader();
				textreader.setSource(args);
				
			  dialogMode = textreader.readInt( "#", true );
			  
			  portraitSlots[0] = -1;
			  portraitSlots[1] = -1;
			  portraitSlots[2] = -1;
			  portraitSlots[this.dialogMode] = textreader.readInt( "#", true );
			  
			  
			  dialogLines = TextUtil.wrapText(  args.substring(textreader.position,args.length()) , layout[dialogMode][3], false); 
			  
				charPos = 0;
				lineIndex = 0;
				lineOffset = 0;
				textColor = 0x00FF00;
				
				

				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);
				
				return 1;
				
			 
			// Only subcode 3 acts, giving player 0 the costume named by the last number; other
			// subcodes only consume the command.
			case 60:

				busy = true;
				textreader = new TextReader();
				textreader.setSource(args);
				int n=textreader.readInt( "#", true );
						switch (n) {
							case 3:
								int port = textreader.readLastInt();
								Player2 player = Game.players[0];
								player.setClothes(port);

								break;
						}
					
				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

			int ret=0;
			do {
				 
			ret=processQueue();
			 
			if ( ret==1 ) {
				return 1;
			}
		
			} while (ret <= 1);
			 
				return 2;
		

			 	
			// Forces state 19, assigning it directly if another state is active and going through
			// switchState if it is already active; then adds a menu entry from two numbers and
			// keeps draining.
			case 70:
				
				if ( Game.gameState != 19 )
				 Game.gameState = 19;
				else
				Game.switchState(19);
			 
			 
				textreader = new TextReader();
				textreader.setSource(args);
				TextUtil.printLine("args="+args);
				
 				GameMenu.addItem( textreader.readInt( "#", true ),   textreader.readLastInt() );
				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

				 
			int ret_=0;
			do {
				 
			ret_	= processQueue();
			 
			if ( ret_==1 ) {
				return 1;
			}
		
			} while (ret_ <= 1);
			 
				return 2;
			 

				
			// Enters the map given by folder, index and lighting. Returning 2 ends the callers'
			// drains, and any commands still queued stay in eventQueue.
			case 90:
				
			 
				TextUtil.setShadow(  0,     0, 15);
				
				textreader = new TextReader();
				textreader.setSource(args);
				String mapID =   textreader.readString( "#", true );
				int mapIndex = textreader.readInt( "#", true );
				int maplighting =  textreader.readLastInt();
				Game.enterMap( mapID,mapIndex,maplighting );
				
				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);
				
				return 2;
				  
				
			// Frees map images, and also head images when coming from a dialog, before opening
			// dialog group - 1 in state 29. Returns 0, so the command lists stay queued.
			case 110:

				if ( Game.gameState == 4 ) {
					Game.releaseMapImages();
				} else if ( Game.gameState == 19 ) {
					Game.releaseMapImages();
					Game.releaseHeadImages();
				}
					
				
				textreader = new TextReader();
				textreader.setSource(args);
				
		  
				  int group =   textreader.readInt( "#", true );
				  int subgroup =    textreader.readLastInt(); 
	 
				Game.openDialog( -1  , group-1  );
  
				Game.switchState( 29 ); 		

				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

				return 0;
				

				
			// Shop type 1 opens shop 14 and any other type opens shop 15, both in state 8.
			case 120:

				if ( Game.gameState == 4 ) {
					Game.releaseMapImages();
				} else if ( Game.gameState == 19 ) {
					Game.releaseMapImages();
					Game.releaseHeadImages();
				}
				
				textreader = new TextReader();
				textreader.setSource(args);
				
				int shoptypE =  textreader.readInt( "#", true );
				textreader.readLastInt();

				if (shoptypE==1 ){  
				 	GameMenu.initShop( 14 );	
					Game.switchState( 8 );
				}
				else{
					GameMenu.initShop( 15 );
					Game.switchState( 8  );
				}
				  

				vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

				return 0;
			 
				
				
			case 130:

				textreader = new TextReader();
				textreader.setSource(args);
				

			int	charactid =    textreader.readInt( "#", true );
				textreader.readLastInt();
				
						Game.initPlayer1(charactid);
						
						vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

	        // A result of 1 is passed straight up so the open dialog is not skipped.
	        while ((ret = processQueue()) == 0) {
	        }
	         
				return ret;
				 
			 
	        // Puts the text built by Game.buildPassdata into GameScreen.inputText for state 22.
	        case 140:
	        	
	        	GameScreen.inputText =   Game.buildPassdata();
	        	
	        	GameScreen.setState(  22);
	        	vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);
	        	return 0;
			 
			 
	        // Film and display commands chosen by an opcode. Films 1 and 2 return 1 to stop the
	        // drains, while film 0 returns 2. Opcodes 3 and 8 keep draining. Any exception is
	        // printed and thrown again, so the outer catch and the drop below still run.
	        case 170:

				try{	 
			 
				textreader = new TextReader();
				textreader.setSource(args);
				 
				
				int opecode =    textreader.readInt("#", true );

				switch (opecode) { 
				
				
				case 0:
					busy = true;
					Game.initFilm(0);
					Game.gameState = 9;
	
					int n_ =    textreader.readLastInt();
			 
					vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

					return 2;
					
					
				
			   case 1:
					busy = true;
					
					Game.initFilm(1);
					Game.gameState = 9;
	
					 n_ =    textreader.readLastInt();
			 
					vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

					return 1;
				
			   case 2:
					busy = true;
					
					Game.initFilm(2);
					Game.gameState = 9;
	
					 n_ =    textreader.readLastInt();
			 
					vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

					return 1;
				 
					
					case 3: 
					busy = true;
					
					Game.displayMode  =    textreader.readLastInt();
			 
					vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

			ret=0;		
				
				do {
					 
				ret=processQueue();
				 
				if ( ret==1 ) {
					return 1;
				}
			
				} while (ret <= 1);
				 
					return 2;
				
				
				 
					case 8: 
					busy = true;
					
					// For opcode 8, the other values are separated by '%': color (0 black, 1
					// white), alpha and shadow. For example, 1%255%4 sets the color to 0x00ffffff,
					// the alpha to 255 and the shadow to -4, and resets displayMode to 0.
					int Alpha =  textreader.readInt("%", true );
					
					int AlphaVal    =    textreader.readInt("%", true );
					
					int ShadowVal    =    textreader.readLastInt();
					 
					switch (Alpha) {
					
					case 0:
						
						Alpha=0;
						
						break;
						
					case 1:
						Alpha=0x00ffffff;
						
						break;
						
					}
					
					if (AlphaVal==255) {
						 
						ShadowVal=0- ShadowVal; 
						Game.displayMode  =  0    ;
						
						
					}
					 
					TextUtil.setShadow(  Alpha,    AlphaVal, ShadowVal);
					
					vector.removeElementAt(1);
				if (vector.size() == 1)
					eventQueue.removeElementAt(0);

 				 
				int ret_1=0;
				do {
					 
				ret_1=processQueue();
				 
				if ( ret_1==1 ) {
					return 1;
				}
			
				} while (ret_1 <= 1);
				 
					return 2;
				 
				default:
					return 0;
				} 
				} catch (Exception ex) {
					System.out.println("\u81ea\u5b9a\u4e49\u4e8b\u4ef6 Error F.e=" + TextUtil.errorCount);
					ex.printStackTrace();
					throw ex;
				}
				  
			default:
				
				return 0;
				
				
		}
	} catch (Exception ex) {
		System.out.println("initEvent()  Error F.e="+ TextUtil.errorCount );
		ex.printStackTrace();
	
	}  
		// A command that failed is dropped, so the callers' draining goes on with the next one.
		if (vector != null && vector.size() > 1 && vector.elementAt(1) == eventData) {
			vector.removeElementAt(1);
			if (vector.size() == 1)
				eventQueue.removeElement(vector);
		}
		return 0; 
	}

	/**
	 * Queues the event's current state and runs the queue once; an event in state -1 is ignored.
	 * The state text starts with a command count; each command up to the last ends at a comma, and
	 * the last takes the rest of the text, so it may itself contain commas.
	 */
	public final void queueEvent(int ID) {
		// queue the event
		
		if (eventTable != null) {
			TextReader textreader = new TextReader();

			//make sure event is turned on
			if (eventStates[currentMap][ID] > -1) {
				textreader.setSource(eventTexts[ID][eventStates[currentMap][ID]]);
				
				int count = textreader.readInt(",", true);
				Vector vector = new Vector();
				vector.addElement(String.valueOf(ID));
				
				for (int j = 0; j < count; j++) {
					String command;
					if (j != count - 1) {
						command = textreader.readString(",", true);
					} else {
						command = textreader.readRest();
					}
					vector.addElement(command);
				}
				
				eventQueue.addElement(vector);
				processQueue();
			}
		}
	}

	// apply the current state of the event
	private void runEvent(int ID) {
		if (eventStates[currentMap][ID] > -1) {

			switch (eventTable[ID][eventStates[currentMap][ID]][0]) {
			
			case 3:
				TextReader textreader = new TextReader();
				textreader.setSource(eventTexts[ID][eventStates[currentMap][ID]]);
				
				int count = textreader.readInt(",", true);
				Vector vector = new Vector();
				vector.addElement(String.valueOf(ID));
				
				for (int j = 0; j < count; j++) {
					String command;
					if (j != count - 1) {
						command = textreader.readString(",", true);
					} else {
						command = textreader.readRest();
					}
					vector.addElement(command);
				}
				
				eventQueue.addElement(vector);
		
				break; 
				
				 
		 
			case 0:
				
				TextReader textreader2 = new TextReader();
				textreader2.setSource(eventTexts[ID][eventStates[currentMap][ID]]);
				 
				if (textreader2.readInt(",", true)>0)
					Game.tileLayers[3][tileIndex[ID] % Game.mapWidth][tileIndex[ID] / Game.mapWidth] = 1;
		
				break;
 
			}
 
		}
	}
	
	// initialize the arrays
	private  void initArrays() {
		eventStates = new int[GameText.mapFolders.length][];
		mapLoaded = new int[GameText.mapFolders.length];
	}
	
	/**
	 * event.txt holds an event count ending in ';', then for each event a state count ending in
	 * ';' and, for each state, kind, value and text as "kind,value,text;". A count of 0 clears the
	 * tables but keeps the map's states. An exception is printed and can leave the tables partly
	 * filled.
	 */
	public final void loadEvents(int map_id) {
		try {
			TextReader textReaderEvent = new TextReader();
			textReaderEvent.reset();
			textReaderEvent.open(GameText.mapFolders[map_id] + "/event.txt");
			int m = textReaderEvent.readInt(";", true);
			
			this.currentMap = map_id;
			if (m > 0) {
				// release the event locally
				eventTexts = null;
				eventTable = null;
				System.gc();
				Thread.sleep(1);
				System.gc();
				// allocate the event at current map
				eventTexts = new String[m][];
				if (mapLoaded[currentMap] == 0) {
					eventStates[currentMap] = new int[m];
					mapLoaded[currentMap] = 1;
				}
				tileIndex = new int[m];
				eventTable = new int[m][][];
				
				
				for (int m2 = 0; m2 < m; m2++) {
					int n2 = textReaderEvent.readInt(";", true);
					
					eventTexts[m2] = new String[n2];
					eventTable[m2] = new int[n2][2];
					
					for (int n = 0; n < n2; n++) {
						eventTable[m2][n][0] = textReaderEvent.readInt(",",true);
						eventTable[m2][n][1] = textReaderEvent.readInt(",",true);
						eventTexts[m2][n] = textReaderEvent.readString(";",	true);
					}
					
						
				}
			} else {
				// release all the event data 
				eventTexts = null;
				eventTable = null;
				tileIndex = null;
			}
		} catch (Exception exception) {
			TextUtil.printLine("start:");
			exception.printStackTrace();
		}
	}
	

	/**
	 * The clip limits drawing to width, which is how a partly revealed line is shown; anchor 0
	 * counts as top-left in MIDP.
	 */
	public static void drawText(String text, int x, int y, int width, int height) {
		GameScreen.graphics.setClip(x, y, width, height);
		GameScreen.graphics.setFont( Font.getFont(0, 0, Font.SIZE_SMALL) );
		
		GameScreen.graphics.drawString(text, x, y, 0x00);
	}
}
