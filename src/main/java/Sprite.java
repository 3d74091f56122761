/*
 * Loads, caches and draws sprites made of image cells and animation frames. loadSprite reads a
 * .dat file that names .frg files (a cell table followed by PNG bytes), shared layer lists and
 * named sprites that pick layer lists by id. These go into static caches, or into a caller's table
 * if one is given. createSprite instead builds a fixed four-frame layout from one PNG. getSprite
 * returns the cached instance or a copy that shares its arrays but keeps its own frame index. draw
 * clips each layer to its cell, and releaseAll empties every cache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Names of .dat files already read into the static caches; the values are unused.
	 */
	private static Hashtable loadedNames = new Hashtable();
	/**
	 * Keys are sprite names from .dat files and "filename_arg" from createSprite; imageCache holds
	 * both PNG filenames and .frg names.
	 */
	private static Hashtable spriteCache = new Hashtable();
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable frameCache = new Hashtable();
	private Image[] frameImages;
	/**
	 * frames[i] holds 4-byte records (height, width, source x, source y) for image i.
	 */
	private byte[][] frames;
	/**
	 * animations[k] lists the layers of frame k, each 5 bytes: image index, two bytes of record
	 * offset, x offset, y offset.
	 */
	private byte[][][] animations;
	public byte frameIndex;
	/**
	 * Number of animation frames; nextFrame wraps the index at this bound.
	 */
	public byte frameCount;

	Sprite() {
	}

	private Sprite(Image img, int arg, byte type) {
		this.frameImages = new Image[] { img };
		// Three 16x32 cells in row arg; for arg 2 the source x values are 0, 16, 32 and y is 64.
		// The four frames show cells 0, 1, 2, 1, drawn with x offset -8 and y offset -32, so (x,
		// y) is the bottom centre.
		if (type == 0) {
			this.frames = new byte[1][12];
			for (int i = 0; i < 3; i++) {
				frames[0][(i << 2)] = 32;
				frames[0][(i << 2) + 1] = 16;
				frames[0][(i << 2) + 2] = ByteUtil.toByte(16 * ((i + arg * 3) % 3));
				frames[0][(i << 2) + 3] = ByteUtil.toByte(32 * ((i + arg * 3) / 3));
			}
			this.animations = new byte[][][] { { { 0, 0, 0, -8, -32 } }, { { 0, 4, 0, -8, -32 } },
					{ { 0, 8, 0, -8, -32 } }, { { 0, 4, 0, -8, -32 } } };
		} else if (type == 1) {
			// A single cell covering the whole image, with source x and y left at 0. The four
			// frames bob up by 0, 1, 2, 1 pixels for arg 0, move right by 0, 5, 10, 5 for arg 1,
			// and move left for any other arg.
			int imageWidth = img.getWidth();
			int imageHeight = img.getHeight();
			byte[][] f = new byte[1][4];
			f[0][0] = (byte) imageHeight;
			f[0][1] = (byte) imageWidth;
			this.frames = f;
			int hw = imageWidth >> 1;
			if (arg == 0) {
				this.animations = new byte[][][] { { { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight - 1) } },
						{ { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight - 2) } },
						{ { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight - 1) } } };
			} else if (arg == 1) {
				this.animations = new byte[][][] { { { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw + 5), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw + 10), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw + 5), (byte) (-imageHeight) } } };
			} else
				this.animations = new byte[][][] { { { 0, 0, 0, (byte) (-hw), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw - 5), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw - 10), (byte) (-imageHeight) } },
						{ { 0, 0, 0, (byte) (-hw - 5), (byte) (-imageHeight) } } };
		}
		this.frameCount = (byte) this.animations.length;
	}

	private Sprite(String name, byte acnt) {
		this.frameCount = acnt;
		this.animations = new byte[acnt][][];
	}

	public static Sprite getSprite(String name, boolean copy) {
		// Without copy the shared cached instance is returned, so every holder advances the same
		// frame index.
		Sprite spr = (Sprite) spriteCache.get(name);
		if (spr == null) {
			System.out.println("sprite: " + name + " is null");
		}
		if (copy) {
			if (spr == null) {
				return null;
			}
			Sprite s = new Sprite();
			s.frameImages = spr.frameImages;
			s.frames = spr.frames;
			s.animations = spr.animations;
			s.frameCount = spr.frameCount;
			return s;
		}

		return spr;
	}

	public static Sprite createSprite(String filename, int arg, byte type) {
		// The key holds filename and arg but not type, so a later call with the same two values
		// gets the first sprite.
		if (spriteCache.containsKey(filename + "_" + arg)) {
			return (Sprite) spriteCache.get(filename + "_" + arg);
		}
		Image img;
		if (imageCache.containsKey(filename))
			img = (Image) imageCache.get(filename);
		else {
			img = GameScreen.loadImage("/sprite/" + filename + ".png");
			imageCache.put(filename, img);
		}
		Sprite spr = new Sprite(img, arg, type);
		spriteCache.put(filename + "_" + arg, spr);
		return spr;
	}

	public static Sprite loadSprite(String filename, Hashtable cache, boolean copy) {
		try {
			if (loadedNames.containsKey(filename)) {
				System.out.println(filename + " is in memory!not to load!");
				return getSprite(filename, copy);
			}
			DataInputStream sprDis = new DataInputStream(Sprite.class
					.getResourceAsStream("/sprite/" + filename + ".dat"));
			readSpriteFile(sprDis, cache);
			sprDis.close();
			// With a caller's table the name is not recorded, so later calls read the file again.
			// The result always comes from the static cache by filename.
			if (cache == null) {
				loadedNames.put(filename, "");
			}

			System.out.println("load sprite " + filename + " succeful");
			return getSprite(filename, copy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static void releaseAll() {
		loadedNames.clear();
		imageCache.clear();
		frameCache.clear();
		// Cached sprites lose their arrays, but copies made by getSprite keep their own
		// references.
		Enumeration enumeration = spriteCache.elements();
		while (enumeration.hasMoreElements()) {
			Sprite spr = (Sprite) enumeration.nextElement();
			spr.frames = null;
			spr.frameImages = null;
			spr.animations = null;
		}
		spriteCache.clear();
		System.gc();
	}

	public final void setFrameIndex(byte index) {
		this.frameIndex = index;
	}

	public final void nextFrame() {
		// With frameCount 4, index 3 becomes 4, which matches the count, so it resets to 0.
		this.frameIndex = (++this.frameIndex == this.frameCount ? 0 : this.frameIndex);
	}

	public final void advance() {
		// Does not wrap, so the caller must keep the index below frameCount before draw.
		this.frameIndex = (byte) (this.frameIndex + 1);
	}

	public final byte getFrameIndex() {
		return this.frameIndex;
	}

	public final void draw(int x, int y, Graphics g) {
		byte[][] frame = this.animations[this.frameIndex];
		for (int d, i = 0, len = frame.length; i < len; i++) {
			int index = frame[i][0];
			// layer: image index, 16-bit offset into frame data, x offset, y offset
			d = ((frame[i][1] & 255) | ((frame[i][2] & 255) << 8));
			int cx = x + frame[i][3];
			int cy = y + frame[i][4];
			// frame data: height, width, source x, source y
			byte[] data = this.frames[index];
			int clipHeight = data[d++];
			int clipWidth = data[d++];
			g.setClip(cx, cy, clipWidth, clipHeight);

			// The clip shows only the cell, and the whole image is shifted by its source position.
			// A cell at source x 16 drawn at cx 100 puts the image at x 84.
			g.drawImage(this.frameImages[index], cx - toUnsigned(data[d++]), cy - toUnsigned(data[d]),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int toUnsigned(int x) {
		if (x < 0) {
			// Maps a signed byte back to 0..255, for example -56 to 200.
			return (256 + x);
		}
		return x;
	}

	private static void readSpriteFile(DataInputStream dis, Hashtable cache) {
		try {
			// The first section lists images by slot id and .frg name, reusing cached cells and
			// images when that name was loaded before.
			int cnt = dis.readByte();
			Image[] imgs = new Image[cnt];
			byte[][] frames = new byte[cnt][];
			for (int i = 0; i < cnt; i++) {
				int aid = dis.readByte();
				String name = dis.readUTF();
				if (frameCache.containsKey(name)) {
					frames[aid] = (byte[]) frameCache.get(name);
					imgs[aid] = (Image) imageCache.get(name);
				} else {
					DataInputStream dis_frg = new DataInputStream(Sprite.class.getResourceAsStream(
							"/sprite/" + name + ".frg"));
					frames[aid] = readFrameData(dis_frg);
					// the rest of the .frg file is the PNG image data
					byte[] img_b = new byte[dis_frg.available()];
					dis_frg.read(img_b);
					dis_frg.close();
					imgs[aid] = Image.createImage(img_b, 0, img_b.length);
					if (cache == null) {
						frameCache.put(name, frames[aid]);
						if (imgs[aid] != null) {
							imageCache.put(name, imgs[aid]);
						}
					}
				}
			}
			// The second section holds the layer lists, indexed by id, with 5 bytes per layer.
			cnt = toUnsigned(dis.readByte());
			byte[][][] anis = new byte[cnt][][];
			for (int i = 0; i < cnt; i++) {
				int aid = toUnsigned(dis.readByte());
				int lay = toUnsigned(dis.readByte());
				anis[aid] = new byte[lay][5];
				for (int j = 0; j < lay; j++) {
					anis[aid][j][0] = dis.readByte();
					// The file stores a record number; times 4 it becomes a byte offset, so record
					// 3 becomes 12, split into low and high bytes.
					short d = (short) (dis.readByte() << 2);
					anis[aid][j][1] = (byte) d;
					anis[aid][j][2] = (byte) (d >> 8);
					anis[aid][j][3] = dis.readByte();
					anis[aid][j][4] = dis.readByte();
				}
			}
			// The third section holds named sprites, each listing animation ids that are resolved
			// against the section above.
			cnt = dis.readByte();
			for (int i = 0; i < cnt; i++) {
				String name = dis.readUTF();
				byte acnt = dis.readByte();
				Sprite spr = new Sprite(name, acnt);
				for (int j = 0; j < acnt; j++) {
					int aid = toUnsigned(dis.readByte());
					spr.animations[j] = anis[aid];
				}
				spr.frameImages = imgs;
				spr.frames = frames;
				if (cache == null)
					spriteCache.put(name, spr);
				else
					cache.put(name, spr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static byte[] readFrameData(DataInputStream dis) throws IOException {
		// Each record is 5 bytes; the first is skipped and the other 4 are kept, so 3 records give
		// a 12-byte array.
		byte frameCount = dis.readByte();
		byte[] frameData = new byte[frameCount << 2];
		for (int i = 0, index; i < frameCount; i++) {
			index = i << 2;
			dis.readByte();
			for (int j = index; j < index + 4; j++) {
				frameData[j] = dis.readByte();
			}
		}
		return frameData;
	}
}
