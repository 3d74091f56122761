/*
 * Holds a tile grid, draws the part under a camera together with the actors standing on each row,
 * and finds four-way paths with an A*-style search. The string constructor opens a resource stream
 * and starts a thread whose run method polls the bytes left to draw a loading bar. loadMap then
 * reads the header, tile sheets, animated tile groups and grid rows on the calling thread. loadMap
 * closes and nulls the stream, which ends the polling loop. The byte constructor instead makes an
 * empty 15×15 grid with a background image. setCamera sets the window start and pixel offsets that
 * paint uses, and updateViewport sets how many columns and rows paint covers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable {

	// 名称
	String name = "";
	
	// 地图宽高（图块数）
	int tileW,tileH;

	// 地图图块数据
	byte[][] map;

	// 地图图块
	private Image[] tiles;

	// 动画图块
	private Image[][] specialTiles;

	// 动画帧的信息：当前帧，帧总数，索引开始位置
	private byte[][] specialTileInfo;

	// 对Game对象的引用
	private GameCore game;

	/**
	 * Tile column and row of the camera's top-left corner, set by setCamera.
	 */
	private int viewCol;

	private int viewRow;

	// 视窗的宽度/高度包含多少列tile
	private int viewCols = 8;

	private int viewRows = 8;

	// 视窗的像素宽度/高度
	private int viewWidth;

	private int viewHeight;

	// 地图的像素宽度/高度
	int pixelWidth,pixelHeight;

	/**
	 * Read by loadMap while run polls available(); it is null once loading ends.
	 */
	private DataInputStream din;

	// 最后1个图块的索引
	int lastTileIndex = -1;
	
	// 背景图片
	Image bg;

	// 描绘顶点位置偏移
	private int offsetY, offsetX;

	/**
	 * 初始化战场地图
	 * @param index 战场索引
	 */
	TileMap(byte index) {
		bg = GameScreen.loadImage("/battle/" + index + ".png");
		tileW = 15;
		tileH = 15;
		viewCols = tileW;
		viewRows = tileH;
		map = new byte[tileH][tileW];
		// Tiles are 16 px square, so shifting by 4 converts tile counts to pixels.
		pixelWidth = tileW << 4;
		pixelHeight = tileH << 4;
	}

	/**
	 * 初始化读取地图
	 * @param s 地图名
	 * @param game Game类对象
	 */
	TileMap(String s, GameCore game) {
		try {
			// 保存对Game对象的引用
			this.game = game;
			this.viewWidth = game.screenWidth;
			this.viewHeight = game.screenHeight;

			// The stream is opened before the thread starts, so run sees it and takes its total
			// from the bytes available.
			din = new DataInputStream(game.getClass()
					.getResourceAsStream("/map/" + s + ".me"));
			// 使用线程显示加载进度
			new Thread(this).start();
			// 载入地图
			this.loadMap();
			// 设置 最后一张图片
			// The tile array has one slot more than the sheets fill. That last slot gets this
			// image.
			tiles[tiles.length - 1] = GameScreen.loadImage("/map/9.png");
			// 更新最后1个图块的索引
			lastTileIndex = tiles.length - 1;

			pixelWidth = tileW << 4;
			pixelHeight = tileH << 4;
			
			// If the resource cannot be read, the IOException is printed and the object keeps
			// whatever was loaded so far.
			System.out.println("地图加载完毕:" + tileW + " x " + tileH);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void setTile(int col, int row, int tile) {
		if (col < 0 || col >= this.tileW || row < 0 || row >= this.tileH) {
			return;
		}
		map[row][col] = (byte) tile;
	}

	/**
	 * 计算视窗大小，单位：tile行数，视窗的宽度、高度（以像素为单位）
	 * @param _w int 宽度
	 * @param _h int 高度
	 */
	public final void updateViewport(int _w, int _h) {
		// One extra column covers a partly shown tile at the edge, and two extra rows are added.
		// For example, 240×320 gives 16 columns and 22 rows; a screen height of 208 gets one row
		// less.
		viewCols = _w / 16 + 1;
		viewRows = _h / 16 + 2;

		if (game.screenHeight == 208) {
			viewRows -= 1;
		}
	}

	/**
	 * 释放资源
	 */
	public final void release() {
		bg = null;
		tiles = null;
		map = null;
		specialTiles = null;
		specialTileInfo = null;
		System.gc();
	}

	/**
	 * 设置照相机视窗
	 * @param x int 距离0 像素单位
	 * @param y int 距离0 像素单位
	 */
	public final void setCamera(int x, int y) {
		// Integer division truncates toward zero, so a camera x of -5 gives viewCol 0 and offsetX
		// 5.
		this.viewCol = x / 16;
		this.viewRow = y / 16;
		this.offsetX = this.viewCol * 16 - x;
		this.offsetY = this.viewRow * 16 - y;
		game.cameraX = x;
		game.cameraY = y;
	}

	/**
	 * 判断视窗左边界位于该x坐标时，视窗是否完全处于地图内
	 * @param x int 像素单位
	 * @return boolean - true 视窗在地图水平范围内
	 * false 视窗超出地图水平范围
	 */
	public final boolean isColumnVisible(int x) {
		// True only when the whole view width, from x to x + viewWidth, lies inside the map.
		if (x < 0 || x + viewWidth > pixelWidth) {
			return false;
		}
		return true;
	}

	/**
	 * 判断视窗顶边界位于该y坐标时，视窗是否完全处于地图内
	 * @param y int 像素单位
	 * @return boolean - true 视窗在地图垂直范围内
	 * false 视窗超出地图垂直范围
	 */
	public final boolean isRowVisible(int y) {
		if (y < 0 || y + viewHeight > pixelHeight) {
			return false;
		}
		return true;
	}

	/**
	 * 绘制地图图块和其上的角色
	 * @param g Graphics
	 */
	public final void paint(Graphics g) {
		int rowStart, rowEnd, columnStart, columnEnd;
		rowStart = this.viewRow;
		// The ends are clamped to the map. A negative start is not clamped, and the loops skip
		// negative rows and columns instead.
		rowEnd = this.viewRow + this.viewRows;

		if (rowEnd > this.tileH) {
			rowEnd = this.tileH;
		}

		columnStart = this.viewCol;
		columnEnd = this.viewCol + this.viewCols;

		if (columnEnd > this.tileW) {
			columnEnd = this.tileW;
		}
		// y 初始值
		int y = this.offsetY + 16;
		int row;
		for (row = rowStart; row < rowEnd; row++) {
			// 上边界外的图块不会被绘制
			if (row >= 0) {
				int x = this.offsetX;
				for (int column = columnStart; column < columnEnd; column++) {
					// 左边界外的图块不会被绘制
					if (column >= 0) {
						// 获取此行此列的 tile 表示的图块ID
						int tile = map[row][column] & 0x7f;
						if (tile != 127) {
							g.drawImage(tiles[tile], x, y, Graphics.LEFT | Graphics.BOTTOM);
						}
					}
					x += 16;
				}
				// 绘制此行上的角色
				for (int column = columnStart; column < columnEnd; column++) {
					if (column >= 0) {
						Actor actor = Actor.grid[row][column];
						if (actor != null && actor.enabled) {
							actor.paint(g);
							// Reset because actor.paint may leave a smaller clip.
							g.setClip(0, 0, viewWidth, viewHeight);
						}
					}
				}
			}
			y += 16;
		}

		// Up to two rows below the window are drawn, but only for tiles taller than 16 px whose
		// tops reach into view. row continues from where the loop above stopped.
		int paintRowEnd = rowEnd + 2;
		if (paintRowEnd > this.tileH) {
			paintRowEnd = this.tileH;
		}
		// 视窗下方两行中高于1个图块的图片也要绘制
		for (; row < paintRowEnd; row++) {
			int x = this.offsetX;
			for (int column = columnStart; column < columnEnd; column++) {

				if (column >= 0) {
					
					int tile = map[row][column] & 0x7f;
					if (tile != 127 && tiles[tile].getHeight() > 16) {
						g.drawImage(tiles[tile], x, y, Graphics.LEFT | Graphics.BOTTOM);
					}

				}
				x += 16;
			}
			y += 16;
		}
	}

	/**
	 * 寻找路径
	 * @param startCol int , 开始列
	 * @param startRow int
	 * @param finishCol int
	 * @param finishRow int
	 * @return Vector , path 由byte[] temp={(byte)列坐标,(byte)行坐标} 组成
	 */
	public final Vector findPath(int startCol, int startRow, int finishCol,
			int finishRow) {
		// Both tables are keyed by (x << 16) + y, so each tile has at most one node in each.
		Hashtable openList = new Hashtable();
		Hashtable closedList = new Hashtable();
		Vector path = new Vector();
		boolean foundpath = false;
		// The estimate is 10 times the Manhattan distance to the finish.
		LayoutNode lan = new LayoutNode(this, startCol, startRow, 0, 10 * (Math
				.abs(finishCol - startCol) + Math.abs(finishRow - startRow)));
		addNode(lan, openList);
		// 相邻方向：{行偏移, 列偏移}
		byte[] moves = new byte[] { 0, -1, -1, 0, 1, 0, 0, 1 };
		while (openList.size() > 0) {
			// The node with the lowest total, meaning cost plus estimate, is expanded next.
			LayoutNode cn = lowestCostNode(openList);
			openList.remove(new Integer((cn.x << 16) + cn.y));
			addNode(cn, closedList);
			// 如果已找到到终点的路径
			if ((cn.x == finishCol) && (cn.y == finishRow)) {
				foundpath = true;
				break;
			}
			// 检查该节点相邻的所有节点
			for (int i = 0; i < 8; i += 2) {
				int adjTileY = cn.y + moves[i];
				// 如果相邻的图块Y坐标>=0 && <地图的高度
				if ((adjTileY >= 0) && (adjTileY < this.tileH)) {
					int adjTileX = cn.x + moves[i + 1];
					// 如果不是这个图块，X坐标在地图内，并且图块可通行
					if (((adjTileX != cn.x) || (adjTileY != cn.y))
							&& (adjTileX >= 0) && (adjTileX < this.tileW)
							&& (map[adjTileY][adjTileX] >= 0)) {
						if (getNode(adjTileX, adjTileY, closedList) == null) {
							lan = getNode(adjTileX, adjTileY, openList);
							if (lan == null) {
								int estimate = 10 * (Math.abs(finishCol
										- adjTileX) + Math.abs(finishRow
										- adjTileY));
								if ((adjTileX != cn.x) && (adjTileY != cn.y)) {
									lan = new LayoutNode(this, adjTileX,
											adjTileY, cn.cost + 14, estimate);
								} else {
									lan = new LayoutNode(this, adjTileX,
											adjTileY, cn.cost + 10, estimate);
								}
								// next links back toward the start and is used to rebuild the
								// path.
								lan.next = cn;
								addNode(lan, openList);
							} else {
								int costTest;
								if ((lan.x == cn.x) || (lan.y == cn.y)) {
									costTest = cn.cost + 10;
								} else {
									costTest = cn.cost + 14;
								}
								// An open node is re-parented only when the route through cn is
								// strictly cheaper.
								if (lan.cost > costTest) {
									lan.cost = costTest;
									lan.next = cn;
									// When a cheaper route to an open node is found, total is kept
									// as cost plus the estimate.
									lan.total = (lan.cost + lan.estimate);
								}
							}
						}
					}
				}
			}
		}

		// 构建路径列表
		Vector tempPath = new Vector();
		if (foundpath) {
			// The walk runs from the finish back through next links. When no path was found, the
			// returned vector is empty.
			for (LayoutNode at = getNode(finishCol, finishRow, closedList); at != null; at = at.next) {
				tempPath.addElement(new byte[] { (byte) at.x, (byte) at.y });
				System.out.println(at.x + "," + at.y);
			}
		}
		// The list is reversed so it starts at the start tile. Each element is {column, row} cast
		// to byte.
		for (int i = tempPath.size() - 1; i >= 0; i--) {
			path.addElement(tempPath.elementAt(i));

		}
		return path;
	}

	/**
	 * 向list中添加一个节点
	 * @param lan LayoutNode
	 * @param list Hashtable
	 */
	private static void addNode(LayoutNode lan, Hashtable list) {
		list.put(new Integer((lan.x << 16) + lan.y), lan);
	}

	/**
	 * 据X,Y坐标，从list 中取出一个LayoutNode
	 * @param x int
	 * @param y int
	 * @param list Hashtable , 存放LayoutNode的集合
	 * @return LayoutNode
	 */
	private static LayoutNode getNode(int x, int y, Hashtable list) {
		return (LayoutNode) list.get(new Integer((x << 16) + y));
	}

	/**
	 * 取出list中 total值最小的那个LayoutNode
	 * @param list Hashtable
	 * @return LayoutNode
	 */
	private static LayoutNode lowestCostNode(Hashtable list) {
		LayoutNode lowest = null;
		for (Enumeration e = list.elements(); e.hasMoreElements();) {
			LayoutNode ln = (LayoutNode) e.nextElement();
			if (lowest == null) {
				lowest = ln;
			} else {
				// Uses >=, so among equal totals the one enumerated last wins. The scan is linear
				// in the size of the open list.
				if (lowest.total >= ln.total) {
					lowest = ln;
				}
			}
		}
		return lowest;
	}

	public final void run() {
		try {
			int tip = 0;
			int total = 1;

			Random random = new Random();
			/* 获取 0 or 1 */
			tip = Math.abs(random.nextInt() % 2);
			if (din != null) {
				total = din.available();
			}

			/* 循环读取 完成 退出循环*/
			while (din != null) {
				if (din.available() == 0)
					break;
				// Progress is the number of bytes consumed so far out of the bytes available at
				// the start.
				int pro = total - din.available();
				game.drawLoading(tip, pro, total);
				GameCore.sleep(10);
			}
			/* 显示完全加载完成*/
			game.drawLoading(tip, total, total);
			GameCore.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 载入MAP
	private void loadMap() throws IOException {
		// 跳过1个byte
		din.readByte();

		// Width and height are stored minus one as unsigned bytes, so each is 1..256 tiles.
		this.tileW = ByteUtil.toUnsigned(din.readByte()) + 1;
		this.tileH = ByteUtil.toUnsigned(din.readByte()) + 1;

		// 跳过2个byte
		din.readByte();
		din.readByte();

		int images = ByteUtil.toUnsigned(din.readByte());

		int tilesIndex = ByteUtil.toUnsigned(din.readByte());

		int index = 0;
		// One slot more than the sheets' tiles; the constructor fills that last slot afterwards.
		this.tiles = new Image[tilesIndex + 1];
		for (int image = 0; image < images; image++) {

			int rows = ByteUtil.toUnsigned(din.readByte());
			int columns = ByteUtil.toUnsigned(din.readByte());
			String imgName = din.readUTF();

			// 切图
			Image[] pieces = GameScreen.cutImage(GameScreen.loadImage("/map/" + imgName + ".png"),
					rows, columns);
			// 向this.tiles复制数组pieces,这些tiles中最后一个图块是空的,在载入地图的最后,最后一个tile将被加载
			System.arraycopy(pieces, 0, tiles, index, pieces.length);
			index += pieces.length;
		}

		// Read as a signed byte; zero or negative leaves specialTiles and specialTileInfo null.
		byte specialCount = din.readByte();

		if (specialCount > 0) {
			this.specialTiles = new Image[specialCount][];
			this.specialTileInfo = new byte[specialCount][3];

			for (int i = 0; i < specialCount; i++) {
				byte specialIndex = din.readByte();
				byte specialLength = din.readByte();

				// 第i个动画帧信息包括:当前帧，帧总数，索引开始位置
				this.specialTileInfo[i][0] = 0;
				this.specialTileInfo[i][1] = specialLength;
				this.specialTileInfo[i][2] = specialIndex;
				this.specialTiles[i] = new Image[specialLength];
				for (int frame = 0; frame < specialLength; frame++) {
					// A group's frames are consecutive tiles starting at specialIndex.
					this.specialTiles[i][frame] = this.tiles[specialIndex + frame];
				}
			}
		}

		map = new byte[tileH][tileW];
		for (int y = 0; y < tileH; y++) {
			// Each row reads exactly tileW bytes, and a short resource throws EOFException.
			din.readFully(this.map[y]);
		}

		din.close();
		// Nulling the stream also ends the loading loop in run.
		din = null;
	}
}
