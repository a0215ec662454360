/*
 * Renders either a scrolling tile map or a text menu, depending on which constructor built it. In
 * map form, loadMap or loadTiles reads a tile grid from a bundled resource, redraw paints the
 * visible tiles into the off-screen mapBuffer, and handleKey scrolls by shifting that buffer and
 * drawing only the newly exposed strip. In menu form, setViewport and setItems prepare a panel and
 * an item list, paint draws them with a highlighted row, and handleKey moves cursorIndex and
 * reports to GameCanvas.handleMenu. Some fields change meaning with the form, such as cursorIndex
 * and mapWidth.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends engine.scene.layer.Layer implements engine.scene.layer.KeyListener{
	private Image mapBuffer = null;
	private Image menuBuffer = null;
	private Graphics mapGraphics = null;
	private Graphics menuGraphics = null;
	/**
	 * In map form this is the horizontal scroll offset in pixels; in menu form it is the index of
	 * the highlighted item.
	 */
	public int cursorIndex=0;
	public int scrollY = 0;
	public int mapIndex;
	/**
	 * Holds one tile index per 16-pixel cell, row-major, with mapWidth/16 cells per row. The index
	 * picks a 16-pixel column of tileImage.
	 */
	public byte[] tiles;
	/**
	 * Parallel to tiles. loadMap sets every cell to -10, the same value getTile returns for an
	 * overlay cell outside the map.
	 */
	public byte[] tileOverlay;
	public int mapWidth;
	public int mapHeight;
	public Image tileImage = null;
	public static final int VIEW_WIDTH=240;
	public static final int VIEW_HEIGHT=320;
	public static final int TILE_SIZE=16;
	public static final byte EMPTY_TILE=17;
	public boolean inMenuMode;
	public byte[] gateData;
	public static int[] gateOffsets;
	public static final int MAP_LAYER_A=2;
	public static final int MAP_LAYER_B=5;
	public static final int[][] gateTable = {
	{0,1,1245198,1245184},{1,2,655382,655360},
	{2,3,1245203,14},{2,4,19,1245206},{4,5,22,1245203},{5,6,589843,458752},
	{6,7,589843,589824},{7,8,1245203,21},{8,9,917517,19},{9,10,1245184,0},
	{5,11,19,1245203},{11,12,19,1245203},{12,13,589824,655379},{13,14,1245184,1245206},
	{13,15,0,1245184},{15,16,19,917523},{17,1,1245198,1245184},
	{1,18,655382,655360},{18,3,1245203,14},{18,19,1245203,14},{2,19,1245203,14},
	{18,4,19,1245206},{6,20,589843,589824},{20,8,1245203,21},{8,21,917517,19},
	{21,10,1245184,0},{12,22,589824,655379},{22,14,1245184,1245206},{22,15,0,1245184}
	};
	/**
	 * Row 0 gives each map's byte offset in /map.png and row 1 its offset in /gate.png, both
	 * indexed by map index.
	 */
	public static final int[][] mapOffsets = {
		{0,408,  876,  1284,  1692,  2160,
		2568,  2976, 3384, 3737, 4145,
		4553, 4961, 5369,  5777,6245,
		6653, 6961, 7369,  7777, 8185,
		8593, 9001, 9409},
		{0,35,  147, 287,  342,  458,
		533, 632, 738, 893, 979,
		1103, 1209, 1315,  1442, 1591,
		1711, 1736, 1781, 1856, 1985, 1990,
  		2015, 2188}
	};
	public static final String[] placeNames={"伏魔山","伏魔山南","木子林","木子林东","风崖镇东","风崖镇",
		"风崖镇南","五雷门西","五雷门","五雷门东","五雷门郊外","风崖镇西",
		"擂鼓山","白杨林","麻雀岭","圣焰门东","圣焰门","伏魔山","木子林",
		"木子林东","五雷门西","五雷门东","白杨林",};
	public static final int[] placeLengths={3,2,4,3,2,4,3,5,2,4,3,2,4,5,3,2,6,5,1,1,4,1,1};
	private GameCanvas listener;
	private Vector items = new Vector();
	private int[] viewPixels;
	public boolean selecting;

	public MapScreen(Image tiles){
		super("BKMAP", 3, "BKMAP", VIEW_WIDTH, VIEW_HEIGHT, 1, false);
		// 4+8 allocates both the full-size map buffer and the smaller staging buffer.
		setMode(4+8);
		tileImage = tiles;
	}

	public void loadMap(int index){
		if(index==-1) return;
		mapIndex = index;
		InputStream is=getClass().getResourceAsStream("/map.png");
		mapHeight=mapWidth=0;
		tiles=null;
		tileOverlay=null;
		System.gc();
		try{
			is.skip(mapOffsets[0][mapIndex]);
			// Width and height are each four little-endian bytes, in pixels. For example, bytes
			// 240,1,0,0 give 240 + 256 = 496. read returns 0..255, so no masking is needed here.
			for (int i = 0; i < 4; i++) mapWidth += is.read() << 8*i;
			for (int i = 0; i < 4; i++) mapHeight += is.read() << 8*i;
			// Stores one byte per cell, so a 480×320 map holds 30 × 20 = 600 tiles.
			tiles = new byte[mapWidth * mapHeight / TILE_SIZE / TILE_SIZE];
			tileOverlay=new byte[tiles.length];
			new DataInputStream(is).readFully(tiles, 0, tiles.length);
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		int len=tileOverlay.length;
		for(int i=0;i<len;i++) tileOverlay[i]=-10;
		byte [] buf = new byte[5];
		is=getClass().getResourceAsStream("/gate.png");
		int s=0;
		try{
			is.skip(mapOffsets[1][mapIndex]);
			new DataInputStream(is).readFully(buf, 0, 5);
			for (int i = 0; i < 4; i++){
				// buf holds signed bytes, so values above 127 are masked back to 0..255 before
				// shifting.
				int val=buf[i];
				if (val<0) val=buf[i]&0xFF;
				s+= val<<8*i;
			}
			gateData = new byte[s];
			new DataInputStream(is).readFully(gateData,0,s);
			len=buf[4];
			gateOffsets=new int[len];
			gateOffsets[0]=0;
			int p=2;
			// Records vary in length. The byte two past a record's start holds a count n, and the
			// record takes 3 + 7n bytes. For example, with gateData[2] = 2 the second record
			// starts at 17 and its count is read from gateData[19].
			for(int i=1;i<len;i++){
				gateOffsets[i] = gateOffsets[i-1] + 3 + 7 * gateData[p];
				p=gateOffsets[i]+2;
			}
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void redraw(boolean flush){
		// Draws 17 columns by 22 rows, two more than a screen of whole tiles in each direction, so
		// partial tiles at both edges are covered.
		drawTiles(0,0,cursorIndex,scrollY,MapScreen.VIEW_WIDTH / MapScreen.TILE_SIZE + 2, MapScreen.VIEW_HEIGHT / MapScreen.TILE_SIZE + 2);
		this.requestRepaint(flush,1);
	}

	/**
	 * offX and offY are the strip's pixel offset on screen, and tx and ty its map position in
	 * pixels. The first cell snaps to the tile grid: with cursorIndex 20 and offX 0, x is 16 − 20
	 * = −4, so the first column starts four pixels off screen.
	 */
	private void drawTiles(int offX, int offY, int tx, int ty, int lens, int heights){
		int x = ((cursorIndex + offX) / TILE_SIZE) * TILE_SIZE - cursorIndex;
		int y = ((scrollY + offY) / TILE_SIZE) * TILE_SIZE - scrollY;
		for (int r = 0; r < heights; r++){
			for (int c = 0; c < lens; c++){
				int pos = (ty / TILE_SIZE + r) * (mapWidth / TILE_SIZE) + tx / TILE_SIZE + c;
				if (pos < tiles.length){
					byte idx = tiles[pos];
					mapGraphics.setClip(x + c * TILE_SIZE, y + r * TILE_SIZE, TILE_SIZE, TILE_SIZE);
					// tileImage is a horizontal strip of tiles. Clipping to the cell and drawing
					// the strip idx tiles to the left puts tile idx in the cell.
					mapGraphics.drawImage(tileImage, x + (c - idx)  * TILE_SIZE, y + r * TILE_SIZE, 20);
				}
			}
		}
	}

	public void paint(Graphics g){
		// id is inherited. When it is 1 the prebuilt map buffer is shown; otherwise the menu panel
		// is drawn.
		if (id==1){
			g.setClip(0,0,viewWidth,viewHeight-0);
			if (mapBuffer!=null) g.drawImage(mapBuffer,0,0,20);

			g.setColor(0x0000FF);
		}else{
			g.setClip(layerX,layerY,viewWidth+1,viewHeight+1);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			if (dg!=null){
				dg.drawPixels(viewPixels,true,0,viewWidth-6,layerX+3,layerY+3,viewWidth-6,viewHeight-6,0,DirectGraphics.TYPE_INT_8888_ARGB);
			}
			g.setColor(0xFFFFFF);
			g.drawRect(	layerX+3,layerY+3,viewWidth-6,viewHeight-6);
			g.drawRect(layerX,layerY,viewWidth,viewHeight);
			int len=items.size();
			if (len>0){
				int hei=g.getFont().getHeight()+3;
				int x=layerX+8;
				int y=layerY+8;
				for(int i=0;i<len;i++){
					g.setColor(0xFFFFFF);
					// Each item is drawn in white, then in black one pixel up and left, which
					// gives a shadowed outline.
					g.drawString(items.elementAt(i).toString(),x,y,Graphics.LEFT|Graphics.TOP);		
					g.setColor(0x000000);
					g.drawString(items.elementAt(i).toString(),x-1,y-1,Graphics.LEFT|Graphics.TOP);	
					y+=hei+mapWidth;//mapWidth==spacing
				}
				g.setColor(0xcccccc);
				g.fillRect(layerX+5,layerY+7+cursorIndex*(mapWidth+hei),viewWidth-10,mapWidth/2+hei);
				g.setColor(0x000000);
				g.drawString(items.elementAt(cursorIndex).toString(),x+1,layerY+9+cursorIndex*(mapWidth+hei),Graphics.LEFT|Graphics.TOP);
				g.setColor(0xF7B655);
				g.drawString(items.elementAt(cursorIndex).toString(),x,layerY+8+cursorIndex*(mapWidth+hei),Graphics.LEFT|Graphics.TOP);
			}
		}
	}

	public int handleKey(int code, int type){
		if (this.name.equals("BKMAP")||this.name.equals("smallMap")){
			int amount = 1;
			mapGraphics.setClip(0,0,VIEW_WIDTH,VIEW_HEIGHT);
			switch (type){
				case 1:
					if (scrollY > 0){
						// code is the scroll distance in pixels, and amount becomes the distance
						// actually moved. For example, scrollY 5 and code 8 give amount 5 and
						// scrollY 0.
						scrollY -= code;
						if (scrollY < 0) {
							amount = code + scrollY;
							scrollY = 0;
						}else{
							amount = code;
						}
						// In battle only the offset changes and the buffer is not redrawn.
						if(GameCanvas.inBattle) break;
						setMode(8);
						// Moves the buffer content down by amount, one half-width column at a
						// time. menuBuffer keeps the old bottom quadrant while the top half is
						// moved down, and that quadrant is then drawn back below it.
						for (int i = 0; i < 2; i++){
							menuGraphics.drawImage(mapBuffer,-i * viewWidth / 2, -viewHeight / 2,20);
							mapGraphics.setClip(i * viewWidth / 2, viewHeight / 2,
								viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(mapBuffer, 0, viewHeight / 2,20);

							mapGraphics.setClip(i * viewWidth / 2, amount,
								viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(mapBuffer,0,amount-viewHeight/2,20);

							mapGraphics.setClip(i * viewWidth / 2, viewHeight / 2+amount,
								viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(menuBuffer,i * viewWidth / 2,viewHeight / 2+amount, 20);
						}
						//16 is tile size
						if (16 - (scrollY % 16) < amount) amount = 2;
						else amount = 1;

						drawTiles(0, 0, cursorIndex, scrollY, TILE_SIZE, amount);
					}
					break;
				case 2:
					if (cursorIndex > 0){
						int oldIdx = cursorIndex;
						cursorIndex -= code;
						if (cursorIndex < 0){
							amount = oldIdx;
							cursorIndex = 0;
						}else{
							amount = code;
						}
						if(GameCanvas.inBattle) break;

						setMode(8);
						// Uses the same staging as the upward case, shifting content right by
						// amount in half-height rows.
						for (int i = 0; i < 2; i++){
							menuGraphics.drawImage(mapBuffer, -viewWidth / 2, -i * viewHeight / 2,20);
							mapGraphics.setClip(viewWidth / 2, i * viewHeight / 2, viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(mapBuffer,viewWidth / 2, 0,20);

							mapGraphics.setClip(amount, i * viewHeight / 2, viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(mapBuffer, amount - viewWidth/2, 0,20);

							mapGraphics.setClip(viewWidth / 2+amount, i * viewHeight / 2, viewWidth / 2, viewHeight / 2);
							mapGraphics.drawImage(menuBuffer, viewWidth / 2+amount, i * viewHeight / 2,20);

						}
						if (16 - (cursorIndex % 16) < amount) amount = 2;
						else amount = 1;

						drawTiles(0, 0, cursorIndex, scrollY, amount, VIEW_HEIGHT / 16 + 1);
					}
					break;
				case 5:
					int oldIdx = cursorIndex;
					cursorIndex += code;
					// Clamps the offset so the view's right edge stays within mapWidth. For
					// example, mapWidth 480, offset 236 and code 8 give 244, which is clamped to
					// 240 with amount 4.
					if (cursorIndex + VIEW_WIDTH > mapWidth){
						cursorIndex = mapWidth - VIEW_WIDTH;
						amount = cursorIndex - oldIdx;
					}else{
						amount = code;
					}
					// A map narrower than the view drives the offset negative; it is reset to 0
					// and nothing is redrawn.
					if (cursorIndex < 0) {cursorIndex = 0; return 0;}
					if(GameCanvas.inBattle) break;

					// Shifts the buffer left by amount, then draws tile columns starting at the
					// old right edge: two columns when that edge is off the tile grid, otherwise
					// one.
					mapGraphics.drawImage(mapBuffer, -amount, 0,20);
					int cols = (cursorIndex - amount + VIEW_WIDTH) % 16 > 0 ? 2 : 1;
					drawTiles(VIEW_WIDTH - amount, 0, cursorIndex - amount + VIEW_WIDTH,scrollY, cols, VIEW_HEIGHT / 16 + 1);
					break;
				case 6:
					oldIdx = scrollY;
					scrollY += code;
					if (scrollY + VIEW_HEIGHT > mapHeight) {
						scrollY = mapHeight - VIEW_HEIGHT;
						amount = scrollY - oldIdx;
					}else{
						amount = code;
					}
					if (scrollY < 0) { scrollY = 0; return 0;}
					if(GameCanvas.inBattle) break;

					// Shifts the buffer up and fills the rows exposed at the bottom, starting at
					// the old bottom edge.
					mapGraphics.drawImage(mapBuffer, 0, -amount,20);
					int rows = (scrollY - amount + VIEW_HEIGHT) % 16 > 0 ? 2 : 1;
					drawTiles(0, VIEW_HEIGHT - amount, cursorIndex, scrollY - amount + VIEW_HEIGHT, TILE_SIZE, rows);
					break;
				default:
					return 0;
			}
		}else {
			switch(code){
				// Falls through so the cancel key also reports to the listener, after resetting the
				// cursor.
				case -7:
					cursorIndex=0;
				case -6:
				case -5:
				case 8:
					listener.handleMenu(this);
					break;
				case -4:
				case 5:
					// While selecting, only these two key pairs move the cursor, and they also set
					// mapIndex; the pairs below work only when not selecting. Every pair wraps at
					// the ends.
					if (!selecting) break;
					mapIndex=MAP_LAYER_A;
					if (cursorIndex < items.size()-1) cursorIndex++;
					else cursorIndex = 0;
					break;
				case -3:
				case 2:
					if (!selecting) break;
					mapIndex=1;
					if (cursorIndex > 0) cursorIndex--;
					else cursorIndex=items.size()-1;
					break;
				case -2:
				case 6:
					if (selecting) break;
					if (cursorIndex < items.size()-1) cursorIndex++;
					else cursorIndex = 0;
					break;
				case -1:
				case 1:
					if (selecting) break;
					if (cursorIndex > 0) cursorIndex--;
					else cursorIndex=items.size()-1;
					break;
			}
		}
		requestRepaint(true,1);
		// In map form, unknown types and a map narrower than the view return 0 earlier without a
		// repaint request; every other path requests one and returns 1.
		return 1;
	}

	public void release(){
		setMode(1 + 2);
		tileImage = null;
		mapGraphics = null;
		mapBuffer = null;
		tileOverlay=null;
		tiles = null;
		viewPixels=null;
		if (items!=null) items.removeAllElements();
		items=null;
	}

	/**
	 * Bits 1 and 2 drop the map and staging buffers, and bits 4 and 8 create them if absent. Frees
	 * run first, so 1+4 rebuilds the map buffer. The staging buffer has half the view's width and
	 * half its height.
	 */
	public void setMode(int flag){
		if ((flag & 1) == 1){
			mapBuffer = null;
			mapGraphics = null;
			System.gc();
		}
		if ((flag & 2) == 2){
			menuBuffer = null;
			menuGraphics = null;
			System.gc();
		}
		if ((flag & 4) == 4 && mapBuffer==null){
			mapBuffer = Image.createImage(viewWidth,viewHeight);
			mapGraphics = mapBuffer.getGraphics();
		}
		if ((flag & 8) == 8 && menuBuffer==null){
			menuBuffer = Image.createImage(viewWidth / 2, viewHeight / 2);
			menuGraphics = menuBuffer.getGraphics();
		}
	}

	public byte getTile(int x, int y,boolean isO){
		// For example, x 40 and y 20 on a 480-pixel-wide map give row 1 × 30 + column 2 = cell 32.
		// Division truncates toward zero, so coordinates from −15 to −1 fall in row or column 0.
		int pos = (y / TILE_SIZE) * (mapWidth / TILE_SIZE) + x / TILE_SIZE;
		if (pos >= 0 && pos < tiles.length) return isO?tileOverlay[pos]:tiles[pos];
		else return isO?-10:EMPTY_TILE;
	}

	/**
	 * Changes a cell only if it currently holds from. It is ignored during battle and for
	 * positions outside the map.
	 */
	public void setCell(int x,int y,byte from,byte to,boolean isO){
		if(GameCanvas.inBattle) return;
		int pos = (y / TILE_SIZE) * (mapWidth / TILE_SIZE) + x / TILE_SIZE;
		if (pos >= 0 && pos < tiles.length){
			if(isO&&tileOverlay[pos]==from) tileOverlay[pos]=to;
			else if(!isO&&tiles[pos]==from) tiles[pos]=to;
		}
	}

	public MapScreen(GameCanvas canvas){
		super("TEXTMENU", 3,"TEXTMENU", 176,208,4640, false);
		listener = canvas;
		mapWidth=1;
	}

	public void setViewport(int x,int y, int w, int h){
		layerX=x;
		layerY=y;
		viewWidth=w;
		viewHeight=h;
		// The array matches the inner rectangle paint draws, three pixels in from each edge, and
		// is filled with one ARGB value.
		viewPixels = new int[(viewWidth-6) * (viewHeight-6)];
		for (int i = 0; i < viewPixels.length; ++i) viewPixels[i] = 0x88888888;
	}

	public void setItems(String[] o){
		if (o!=null){
			items.removeAllElements();
			int len=o.length;
			for(int i=0;i<len;i++) items.addElement(o[i]);
		}
	}

	public String getSelectedItem(){return items.elementAt(cursorIndex).toString();}

	/**
	 * Reads width, height and tiles as loadMap does, but the small map is read from the start of
	 * its own resource, and the overlay and gate data are left unchanged.
	 */
	public void loadTiles(boolean isSmall, int bMapIndex){
		InputStream is;
		if(isSmall) is=getClass().getResourceAsStream("/smallmap.png");
		else is=getClass().getResourceAsStream("/map.png");
		mapHeight=mapWidth=0;
		tiles=null;
		System.gc();
		try{
			if(!isSmall) is.skip(mapOffsets[0][bMapIndex]);
			for (int i = 0; i < 4; i++) mapWidth += is.read() << 8*i;
			for (int i = 0; i < 4; i++) mapHeight += is.read() << 8*i;
			tiles = new byte[mapWidth * mapHeight / TILE_SIZE / TILE_SIZE];
			new DataInputStream(is).readFully(tiles, 0, tiles.length);
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
