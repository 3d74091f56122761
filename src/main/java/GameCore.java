/*
 * Runs the whole game session: exploration on tile maps, scripted events, shops and dialogue,
 * turn-based battles on a separate battle map, and saving to record stores. A GameScreen calls
 * attach once and then handleKey each frame. handleKey either moves the leader and runs step
 * triggers or, while inWar, picks the next ready actor and plays its turn; a battle queued by
 * startWar starts only after that frame is painted. Menus block inside ListMenu.runMenu and pass
 * the chosen id back to handleCommand, and those ids double as indexes into labels. Party, item
 * counts, equipment, script flags and packed tile records are written to "<saveName>_slot<n>",
 * while the static globalSettings and saveNames go to the "global001" store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every widget callback compares its argument with partyMenu or shopPanel, so those fields must
 * hold the pushed widget while it is on screen. The constructor stores itself in the static
 * instance field, and the static payment hooks act through that field.
 */
public final class GameCore implements ActionListener, Runnable, Dismissable
{
    /**
     * Menu labels indexed by command id. textsFor, showCommandMenu and handleCommand all use the
     * same numbering, so an entry's id is both its label index and the command run when it is
     * picked. The empty strings fill ids that have no visible label. Inserting or removing an
     * entry shifts every later id and breaks the handleCommand cases.
     */
    String labels[] = {
        "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u4fdd\u5b58", "\u52a0\u8f7d", "\u9009\u9879", "\u9000\u51fa", "", "", "", "", "",
        "", "\u58f0\u97f3-\u5df2\u5f00", "\u58f0\u97f3-\u5df2\u5173", "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u5feb", "", "", "", "", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907",
        "\u8d2d\u4e70", "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u72b6\u6001", "\u4f11\u606f", "\u9003\u8dd1", "", "", "", "", "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c",
        "\u5f00\u901a\u6c38\u4e45\u4e09\u500d\u7ecf\u9a8c", "\u8d2d\u4e7010000G\u6e38\u620f\u5e01", "\u8d2d\u4e70\u907f\u602a\u6212\u6307", "\u53d6\u6d88\u4eba\u7269\u7b49\u7ea7\u9650\u5236",
        "\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d", "\u8d2d\u4e70\u901f\u5ea6\u4e4b\u978b", "\u5347\u7ea7"
    };
    GameScreen screen;
    private GameMIDlet midlet;
    private TileMap map;
    private byte mode;
    int screenWidth;
    int screenHeight;
    /**
     * Camera origin in map pixels. Drawing code subtracts it from actor pixel positions to get
     * screen positions, and scrollCamera starts from it. loadMap and startWar reset both values to
     * 0.
     */
    int cameraX;
    int cameraY;
    private ChatPanel chatPanel;
    private PartyMenuScreen partyMenu;
    private ShopPanel shopPanel;
    private Graphics graphics;
    /**
     * Four party slots with the leader at index 0. Members 0..memberCount-1 stay packed with no
     * gaps because leaveParty shifts later members down.
     */
    SavedCharacter party[];
    /**
     * Role ids parallel to party. Empty entries hold -127, the same marker memberIds returns and
     * applyItem treats as "no member".
     */
    private byte memberSlots[];
    byte memberCount;
    /**
     * Script flags, saved with each slot. Index 77 sets the level cap (1 gives 30, 0 gives 15) and
     * index 88 doubles drop chances in rollDrops and hides option 41 in the pay menu.
     */
    private byte globalFlags[] = new byte[128];
    /**
     * Packed tile records: map id in the top byte, then the x and y bytes, then a kind in the low
     * byte, so map 3, tile (5, 7), kind 1 packs as 0x03050701. Kind 1 swaps the tile graphic on
     * load, kinds 1 and 2 stop a chest from paying out again, and kind 17 stops addMapNpc from
     * placing an NPC at that tile.
     */
    private int rewardItems[];
    /**
     * Ids of NPCs removed on the current map. Capacity is 10, and it is cleared with
     * removedNpcCount whenever a different map loads.
     */
    private byte removedNpcIds[];
    /**
     * Counts per item id, 128 entries. Index 0 is the money counter used by buyGold, addMoney,
     * checkMoney and chests with item id 0.
     */
    int itemCounts[];
    /**
     * Three bytes per role id: offset 0 holds the kind-1 item, offset 1 the kind-2 item and offset
     * 2 the kind-3 item, with 0 meaning empty. 16 bytes reach role id 4, whose last slot is index
     * 14.
     */
    byte equipSlots[];
    /**
     * Slot of the loaded or last saved game, -1 when none. It is static, so a newly constructed
     * GameCore loads this slot in its constructor.
     */
    static byte saveSlot = -1;
    /**
     * Display text for the three slots, persisted in the global store. A save replaces its slot's
     * entry with a time stamp.
     */
    static String saveNames[] = {
        "\u65e0", "\u65e0", "\u65e0"
    };
    /**
     * Persisted global bytes. Index 0 bit 0 turns sound on, indexes 1..3 hold 1 when the matching
     * slot has data, index 4 is the move speed (4 or 8), and index 5 is the experience multiplier
     * level, applied as value + 1 in winBattle.
     */
    static byte globalSettings[] = {
        17, 0, 0, 0, 4, 0
    };
    private static GameCore instance = null;
    /**
     * Last requested track. It is remembered even while sound is off, so setSoundFlags can restart
     * it when sound is switched back on.
     */
    private static byte bgmId;
    private static byte bgmLoops;
    private static String bgmName;
    private String saveName;
    /**
     * Set by unloadScene; loadMap then reloads the leader's images and clears it.
     */
    private boolean reloadLeader;
    private int removedNpcCount;
    private byte startMap;
    private byte currentMap;
    /**
     * While true, paint draws chatPanel on top of everything and keeps it until chatPanel.update
     * returns false.
     */
    private boolean messageShowing;
    private String smsSuffix = "";
    /**
     * Party index that showHpChange and showMpChange act on. applyItem sets it before using an
     * item outside battle.
     */
    private byte activeRoleIndex;
    /**
     * Skill names gathered by levelUpRole across all levels gained. winBattle appends the text to
     * the level-up message and then clears it.
     */
    private String learnMessage;
    /**
     * Top-left corner of the open battle menu. paint draws the active member's portrait just to
     * the left of it.
     */
    private int dialogX;
    private int dialogY;
    private boolean battleMenuOpen;
    /**
     * chooseTarget raises targeting; selectTargetAt then moves targetIndex on the first tap of a
     * slot and sets targetConfirmed on the second tap of the same slot.
     */
    private boolean targeting;
    private int targetIndex;
    private boolean targetConfirmed;
    /**
     * Battle actor whose turn is running. While it is null, handleKey looks for the next actor in
     * state 20. Finished actions reset its gauge and set it back to null; a cancelled action
     * leaves it set, so the battle menu opens again.
     */
    private Actor activeRole;
    // skill animation offsets, indexed by animation id - 50
    private static byte partyAnimOffsets[][] = {
        {0, 0}, {0, 0}, {-12, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-12, -16}, {-12, 0}, {0, 0},
        {0, 0}, {0, 0}, {-8, 0}, {0, 0}, {-32, 0}, {0, -32}, {-8, -32}, {-12, -24}, {-8, -20}, {-32, -32}
    };
    /**
     * Enemy-side counterpart of partyAnimOffsets, also indexed by animation id - 50. Both tables
     * have 20 rows, so only animIds 50..69 are covered.
     */
    private static byte enemyAnimOffsets[][] = {
        {0, 0}, {0, 0}, {-16, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-16, 0}, {0, 0},
        {0, 0}, {0, 0}, {-16, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-12, -24}, {-8, -20}, {0, 0}
    };
    /**
     * Animation handed to targets through showEffectAt. executeSkill clears it once a non-area
     * animation reaches its last frame.
     */
    Sprite effect;
    /**
     * Divides the message counts in pay and in the level-cap offer. With price 1 a normal purchase
     * needs 3 messages; with price 2 the base rises to 4, giving 2 messages.
     */
    private byte smsPrice;
    private Image clickIcon;
    private Image wfImage;
    private String helpLines[];
    /**
     * drawLoading wraps a tip again only when the index changes and 5 seconds have passed since
     * the last wrap. The starting values -1 and 0 make the first call always wrap.
     */
    private byte tipIndex;
    private long tipTime;
    /**
     * -1 until drawNumber loads number font 0. After that the font is reloaded only when
     * unloadScene has nulled numberFont.
     */
    private int numberFontId;
    private Image numberFont;
    private int digitWidth;
    private int digitHeight;
    /**
     * Frame counter shared by fadeOut, fadeIn and the static drawMosaic. Each fade resets it to 0
     * when it starts and ends.
     */
    private static int animTick;
    /**
     * Fade progress: 0 not started, 1 and 2 running, 3 done. Both fades loop until phase 3 and
     * then reset it to 0, so the next fade starts fresh.
     */
    private int introPhase;
    /**
     * Cleared by loadMap. isPlayerAt reports a position only while it is set.
     */
    boolean stepFinished;
    /**
     * Last kind-0x11 record built by removeNpc or markTalked; endWar prints it.
     */
    private int npcRecord;
    private byte direction;
    /**
     * Filled by addShopItem. openShop reads it and then sets it back to null.
     */
    private Vector shopItemIds;
    /**
     * Role id (Byte) to SavedCharacter for members who left the party this session. joinParty
     * checks it before the save records. A save writes these roles and drops the table; loading a
     * slot or releaseScene clears it.
     */
    private Hashtable storedRoles;
    boolean battleLost;
    /**
     * 0 draws the scene. setPaintEnabled(false) sets 2, and paint then shows only a black screen
     * and any pending message.
     */
    private byte paintState;
    /**
     * inWar switches handleKey and paint to battle logic. warPending holds a startWar request
     * until handleKey finishes its frame.
     */
    private boolean inWar;
    private boolean warPending;
    private byte warId;
    /**
     * Counts of living enemies and living party members. handleKey ends the battle when either
     * reaches 0, and selectTargets and playSkillEffect size their arrays from them.
     */
    private int warRoleCount;
    private int warPartyCount;
    /**
     * Leader tile and facing before a battle; returnToMap restores them.
     */
    private byte savedX;
    private byte savedY;
    private byte savedFacing;
    private boolean canEscape;
    Image hpNumImage;
    Image mpNumImage;
    private Image grooveImage;
    Image missImage;
    private Image warFaces[];
    private Image systemFaces[];
    /**
     * Sum of the exp of every monster placed by startWar. winBattle splits it among members, and
     * returnToMap sets it back to 0.
     */
    private int warMonsterExp;
    /**
     * One Byte per drop entry of every monster, so two monsters listing the same item add two
     * entries.
     */
    private Vector warDrops;
    private Sprite cursorSprites;
    /**
     * Battle tile positions: rows 0..2 are the enemy slots that startWar fills with monsters, and
     * rows 3..5 hold party members. Tiles are 16 pixels, so slot 3 at (12, 10) sits at pixel (192,
     * 160).
     */
    private byte slotPositions[][] = {
        {
            2, 10
        }, {
            4, 7
        }, {
            4, 13
        }, {
            12, 10
        }, {
            10, 7
        }, {
            10, 13
        }
    };
    /**
     * Actors given moves by queueMove; waitMoves blocks until all of them finish.
     */
    private Vector movingRoles;
    /**
     * True only while waitMoves is blocking.
     */
    boolean busy;
    private boolean paused;

    /**
     * Runs before attach. The arrays must exist before loadSlot fills them, and flag 77 starts at
     * 1 (level cap 30) unless a loaded slot overwrites it.
     */
    public GameCore()
    {
        saveName = "hero";
        removedNpcCount = 0;
        startMap = 2;
        currentMap = 0;
        messageShowing = false;
        activeRoleIndex = 0;
        dialogX = 0;
        smsPrice = 1;
        tipIndex = -1;
        numberFontId = -1;
        digitWidth = 5;
        digitHeight = 8;
        introPhase = 0;
        npcRecord = 0;
        battleLost = false;
        inWar = false;
        warPending = false;
        warPartyCount = 0;
        cameraX = 0;
        cameraY = 0;
        equipSlots = new byte[16];
        itemCounts = new int[128];
        memberCount = 1;
        instance = this;
        globalFlags[77] = 1;
        memberSlots = new byte[4];
        // Slot 0 is always the leader; slots 1..3 start empty.
        for(int i = 1; i < 4; i++)
            memberSlots[i] = -127;

        // A slot chosen before construction is read here. A new game instead resets the experience
        // multiplier in globalSettings[5] to 0.
        if(saveSlot != -1)
            loadSlot(saveSlot);
        else
            globalSettings[5] = 0;
        clickIcon = GameScreen.loadImage("/click.png");
    }

    /**
     * Reads the global record: version byte 15, a length byte, that many settings bytes, then
     * three UTF slot names. Any other version rewrites the current values in that layout.
     * Exceptions are printed and leave whatever was read so far.
     */
    public static void loadGlobals(DataInputStream stream)
    {
        try
        {
            byte version = stream.readByte();
            if(version == 15)
            {
                byte length = stream.readByte();
                for(int i = 0; i < length; i++)
                    globalSettings[i] = stream.readByte();

                saveNames = new String[3];
                for(int i = 0; i < saveNames.length; i++)
                    saveNames[i] = stream.readUTF();

            } else
            {
                System.out.println("invalid global rms version! save new data");
                saveGlobals();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same layout loadGlobals reads into record 1 of whichever store is open. Callers
     * open "global001" before the call and close it afterwards.
     */
    private static void saveGlobals()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(15);
            out.writeByte(globalSettings.length);
            for(int i = 0; i < globalSettings.length; i++)
                out.writeByte(globalSettings[i]);

            for(int i = 0; i < saveNames.length; i++)
                out.writeUTF(saveNames[i]);

            RecordStoreUtil.write(bytes.toByteArray(), 1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only bit 0 of globalSettings[0] matters.
     */
    public static boolean isSoundOn()
    {
        if((globalSettings[0] & 1) != 0)
            return true;
        else
            return false;
    }

    /**
     * Only speed 8 counts; the default setting 4 gives false.
     */
    public static boolean hasSpeedBonus()
    {
        if(globalSettings[4] == 8)
            return true;
        else
            return false;
    }

    /**
     * Saves the flags, then restarts or stops music. fromFile picks the track started by
     * playBgmFile (battle, victory and loss music) instead of the numbered map track.
     * handleCommand passes inWar for this.
     */
    public static void setSoundFlags(byte flags, boolean fromFile)
    {
        globalSettings[0] = flags;
        RecordStoreUtil.open("global001", 1, null);
        saveGlobals();
        RecordStoreUtil.close();
        if((globalSettings[0] & 1) != 0)
        {
            if(fromFile)
                playBgmFile(bgmName, bgmLoops);
            else
                playBgm(bgmId, bgmLoops);
        } else
        {
            // The reason byte is not read; stopMusic always fades out.
            stopMusic((byte)10);
        }
    }

    public static void setExpBonus(byte level)
    {
        globalSettings[5] = level;
        RecordStoreUtil.open("global001", 1, null);
        saveGlobals();
        RecordStoreUtil.close();
    }

    /**
     * Saves the speed and applies it to every registered actor except CharacterUnit instances, so
     * the change takes effect without reloading the map.
     */
    public static void setMoveSpeed(byte speed)
    {
        globalSettings[4] = speed;
        RecordStoreUtil.open("global001", 1, null);
        saveGlobals();
        RecordStoreUtil.close();
        if(Actor.actors != null)
        {
            Enumeration enumeration = Actor.actors.elements();
            while(enumeration.hasMoreElements())
            {
                Actor actor;
                if(!((actor = (Actor)enumeration.nextElement()) instanceof CharacterUnit))
                    actor.speed = speed;
            }
        }
    }

    /**
     * Builds "/<id>.mid", for example id 4 gives "/4.mid". The id and loops are stored even when
     * sound is off, so they can be replayed later.
     */
    public static void playBgm(byte id, byte loops)
    {
        bgmId = id;
        bgmLoops = loops;
        if((globalSettings[0] & 1) != 0)
            MidiPlayer.play(new StringBuffer("/").append(id).append(".mid").toString(), loops);
    }

    /**
     * Same as playBgm, but with a full resource path.
     */
    private static void playBgmFile(String file, byte loops)
    {
        bgmName = file;
        bgmLoops = loops;
        if((globalSettings[0] & 1) != 0)
            MidiPlayer.play(file, loops);
    }

    public static void stopMusic(byte reason)
    {
        MidiPlayer.fadeOut();
    }

    /**
     * Reads record 1 of "<saveName>_slot<n>" in exactly the order handleCommand writes it. That
     * order is: version 1, the map byte (stored into startMap, which loadMap then uses as the
     * map id), 128 flags, 128 item ints, 16 equip bytes, the member count and ids, then an
     * unsigned count of packed tile records. Any other version falls back to saveSlot -1.
     */
    private void loadSlot(int slot)
    {
        try
        {
            // Mode 5 opens the slot store; the role records in it are read later by loadMap and
            // openSlotStream.
            RecordStoreUtil.open(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(slot).toString(), 5, null);
            DataInputStream stream = RecordStoreUtil.readStream(1);
            if(stream.readByte() == 1)
            {
                startMap = stream.readByte();
                for(int i = 0; i < globalFlags.length; i++)
                    globalFlags[i] = stream.readByte();

                // The item table is loaded before the item counts are read.
                if(Item.count() == 0)
                    Item.loadAll();
                for(int i = 0; i < 128; i++)
                    itemCounts[i] = stream.readInt();

                for(int i = 0; i < equipSlots.length; i++)
                    equipSlots[i] = stream.readByte();

                memberCount = stream.readByte();
                for(int i = 0; i < memberCount; i++)
                    memberSlots[i] = stream.readByte();

                // The count goes through ByteUtil.toUnsigned before sizing the array. A count of 0
                // leaves rewardItems unchanged, which is null after a load from handleCommand.
                int boxCount = ByteUtil.toUnsigned(stream.readByte());
                System.out.println(new StringBuffer("boxNum: ").append(boxCount).toString());
                if(boxCount > 0)
                {
                    rewardItems = new int[boxCount];
                    for(int i = 0; i < boxCount; i++)
                        rewardItems[i] = stream.readInt();

                }
            } else
            {
                System.out.println("invalid base rms version,skiped!");
                // With saveSlot at -1, loadMap builds a new leader instead of reading role
                // records.
                saveSlot = -1;
            }
            RecordStoreUtil.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns role record roleId + 2 of the current slot. It returns null when no slot is loaded
     * or the record holds at most one byte, and joinParty then builds the role from level-1 data.
     */
    private DataInputStream openSlotStream(byte roleId)
    {
        DataInputStream stream;
        if(saveSlot == -1)
        {
            stream = null;
            return stream;
        }
        RecordStoreUtil.open(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(saveSlot).toString(), 5, null);
        byte data[] = RecordStoreUtil.read(roleId + 2);
        RecordStoreUtil.close();
        if(data != null && data.length > 1)
            stream = new DataInputStream(new ByteArrayInputStream(data));
        else
            stream = null;
        return stream;
    }

    /**
     * Must run before handleKey or paint. The map loads only when none exists, so attaching again
     * keeps the current scene.
     */
    public final void attach(GameScreen gameScreen)
    {
        screen = gameScreen;
        graphics = gameScreen.getGraphics();
        midlet = (GameMIDlet)gameScreen.getMidlet();
        screenWidth = GameScreen.width;
        screenHeight = GameScreen.height;
        chatPanel = new ChatPanel();
        if(Item.count() == 0)
            Item.loadAll();
        if(map == null)
            loadMap(startMap, false);
        gameScreen.hideSoftKeys();
        gameScreen.setSoftKeys((byte)3, (byte)-1);
    }

    /**
     * One label per id, for example ids {4, 5} give labels[4] and labels[5].
     */
    private String[] textsFor(byte ids[])
    {
        String texts[] = new String[ids.length];
        for(int i = 0; i < texts.length; i++)
            texts[i] = labels[ids[i]];

        return texts;
    }

    /**
     * "/role<id>.dat" holds a count byte and then one 6-byte record per level, starting at level
     * 1. Level 3 skips two records (12 bytes) and returns the third. The last byte of each record
     * is a skill id learned at that level (0 for none). A level past the count returns null.
     */
    private byte[] loadRoleData(int roleId, int level)
    {
        try
        {
            level--;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/role").append(roleId).append(".dat").toString()));
            byte count = stream.readByte();
            for(int i = 0; i < count; i++)
            {
                if(i == level)
                {
                    byte data[] = new byte[6];
                    stream.read(data);
                    stream.close();
                    return data;
                }
                stream.skip(6L);
            }
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "/war.dat" holds a count byte and then 8-byte records, and the first record whose byte 0
     * equals id is returned. startWar reads byte 1 as the battle map, 2 as the music number, 3 as
     * the enemy count, 4 as the escape flag and 5..7 as monster ids for enemy slots 0..2.
     */
    private byte[] loadWarRecord(int id)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream("/war.dat"));
            byte count = stream.readByte();
            byte records[][] = new byte[count][8];
            for(int i = 0; i < count; i++)
            {
                stream.read(records[i]);
                System.out.println(new StringBuffer(String.valueOf(id)).append(" ==> ").append(records[i][0]).toString());
                if(id == records[i][0])
                    return records[i];
            }
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // When the resource fails to open, stream is still null here; the exception from
                // close is caught and printed.
                stream.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the map and its actors. Moving to another map forgets the NPC removals in
     * removedNpcIds. The party is created only when null: role 0 at tile (11, 8) for a new game,
     * otherwise one slot record per member id. The leader must be added before centering, tile
     * records need the map, and entry triggers (type 0) run last.
     */
    private void loadMap(byte mapId, boolean flag)
    {
        // Loading the same map again keeps removedNpcIds, so NPCs removed there stay hidden.
        if(mapId != currentMap)
        {
            removedNpcIds = new byte[10];
            removedNpcCount = 0;
        }
        MidiPlayer.fadeOut();
        cameraX = 0;
        cameraY = 0;
        currentMap = mapId;
        // The map is named by its decimal id, for example map 12 loads "12".
        map = new TileMap(new StringBuffer(String.valueOf(mapId)).toString(), this);
        System.gc();
        sleep(50L);
        // Actors get the game and the new map before the trigger script creates NPCs through
        // addNpc or addMapNpc.
        Actor.setGame(this);
        Actor.initMap(map);
        Trigger.load(new StringBuffer("/map/s").append(mapId).append(".dat").toString(), this);
        System.gc();
        sleep(50L);
        if(party == null)
        {
            party = new SavedCharacter[4];
            if(saveSlot == -1)
                try
                {
                    System.out.println("create a new player!");
                    // New game: role 0 at level 1 as leader.
                    party[0] = new SavedCharacter((byte)0, "\u5965\u5170\u5fb7", (byte)0, loadRoleData(0, 1), true);
                    party[0].tileX = 11;
                    party[0].tileY = 8;
                    party[0].direction = 2;
                    // Pixel position follows the new tile.
                    party[0].syncPixel();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            else
                try
                {
                    System.out.println(new StringBuffer("read player from slot").append(saveSlot).append(" memberNum:").append(memberCount).toString());
                    RecordStoreUtil.open(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(saveSlot).toString(), 5, null);
                    for(int i = 0; i < memberCount; i++)
                    {
                        // Role records are 2 + role id, and only index 0 is built as the leader.
                        party[i] = new SavedCharacter(RecordStoreUtil.readStream(2 + memberSlots[i]), i == 0);
                    }

                    RecordStoreUtil.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
        }
        // unloadScene set reloadLeader after clearing the sprite cache, so the leader's images are
        // reloaded here.
        if(reloadLeader)
        {
            System.out.println("\u4ece\u65b0\u52a0\u8f7dSprite");
            party[0].reloadSprites();
            party[0].setDirection(party[0].direction);
            reloadLeader = false;
        }
        // The viewport must match the screen before centerOn clamps against map size.
        map.updateViewport(screenWidth, screenHeight);
        Actor.register(party[0]);
        centerOn(party[0], 0);
        applyRecordedEvents();
        loadJumpers(mapId);
        Trigger.run((byte)0);
        // isPlayerAt stays false until stepFinished is set again.
        stepFinished = false;
    }

    /**
     * "/jumper.s" entry "m<mapId>" holds a count and then six values per jumper. The first two are
     * the trigger tile and the next four become the CHANGE_MAP action's arguments; with a count of
     * 2, values 1..6 and 7..12 are used. The triggers join group 2, which handleKey runs every
     * exploration frame. A missing key is printed and no jumpers are added.
     */
    private void loadJumpers(int mapId)
    {
        try
        {
            String key = new StringBuffer("m").append(mapId).toString();
            ByteUtil reader = new ByteUtil("/jumper.s");
            String values[] = reader.get(key);
            int count = Integer.parseInt(values[0]);
            Trigger triggers[] = new Trigger[count];
            for(int i = 0; i < count; i++)
            {
                // One condition of type 0 with flag 0 per jumper; only the position vector varies.
                byte conditionTypes[] = new byte[1];
                byte conditionFlags[] = new byte[1];
                Vector position = new Vector();
                position.addElement(new Byte(Byte.parseByte(values[1 + i * 6])));
                position.addElement(new Byte(Byte.parseByte(values[1 + (i * 6 + 1)])));
                byte actionTypes[] = {
                    Trigger.CHANGE_MAP
                };
                Vector target = new Vector();
                target.addElement(new Byte(Byte.parseByte(values[1 + (i * 6 + 2)])));
                target.addElement(new Byte(Byte.parseByte(values[1 + (i * 6 + 3)])));
                target.addElement(new Byte(Byte.parseByte(values[1 + (i * 6 + 4)])));
                target.addElement(new Byte(Byte.parseByte(values[1 + (i * 6 + 5)])));
                triggers[i] = new Trigger(conditionTypes, conditionFlags, new Vector[] {
                    position
                }, actionTypes, new Vector[] {
                    target
                }, this);
            }

            Trigger.addAll(triggers, (byte)2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only kind-1 records for the current map swap their tile to map.lastTileIndex; other kinds are
     * left alone.
     */
    private void applyRecordedEvents()
    {
        if(rewardItems != null && rewardItems.length > 0)
        {
            for(int i = 0; i < rewardItems.length; i++)
                if(rewardItems[i] >>> 24 == currentMap && (rewardItems[i] & 0xff) == 1)
                {
                    int x = ByteUtil.toUnsigned(rewardItems[i] >> 16 & 0xff);
                    int y = ByteUtil.toUnsigned(rewardItems[i] >> 8 & 0xff);
                    map.setTile(x, y, map.lastTileIndex);
                }

        }
    }

    /**
     * Tears down the battle and rebuilds the exploration map from currentMap. Battle images, drops
     * and exp are dropped first. Only the leader is registered on the rebuilt map, at the position
     * saved by startWar. warDrops must be non-null here, as startWar leaves it.
     */
    private void returnToMap()
    {
        fadeOut(graphics);
        inWar = false;
        Actor.lockPose = false;
        map.release();
        Actor.clearAll();
        Sprite.releaseAll();
        cursorSprites = null;
        wfImage = null;
        warDrops.removeAllElements();
        warDrops = null;
        warFaces = null;
        systemFaces = null;
        missImage = null;
        warMonsterExp = 0;
        sleep(100L);
        map = new TileMap(new StringBuffer(String.valueOf(currentMap)).toString(), this);
        Actor.initMap(map);
        map.updateViewport(screenWidth, screenHeight);
        // Sprite.releaseAll dropped the leader's images, so they are loaded again before the
        // leader is drawn.
        party[0].reloadSprites();
        party[0].tileX = savedX;
        party[0].tileY = savedY;
        party[0].walking = false;
        party[0].state = 0;
        party[0].setDirection(savedFacing);
        party[0].syncPixel();
        Actor.register(party[0]);
        centerOn(party[0], 0);
        paintState = 0;
        applyRecordedEvents();
        Trigger.run((byte)0);
        // inWar is already false, so exploration soft keys come back.
        resumeControl();
    }

    /**
     * Moves the camera in a straight line, step pixels per frame, painting each frame 20 ms apart.
     * From (0, 0) to (30, 40) the distance is 50, so step 10 gives five frames ending at (30, 40).
     * A zero distance draws nothing and never divides.
     */
    private void scrollCamera(int fromX, int fromY, int toX, int toY, int step)
    {
        long remainder = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
        long root = 0L;
        // integer square root of the squared distance
        for(long bit = 0x4000000000000000L; bit > 0L; bit >>= 2)
        {
            if(remainder >= root + bit)
            {
                remainder -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }
        }

        int distance = (int)root;
        for(int travelled = 0; travelled < distance;)
        {
            travelled += step;
            int dx = (toX - fromX) * travelled / distance;
            int dy = (toY - fromY) * travelled / distance;
            int x = fromX + dx;
            int y = fromY + dy;
            // Clamping stops overshoot on the last step: with step 15 the fourth frame computes
            // (36, 48) and is held at (30, 40).
            if(fromX > toX)
            {
                if(x < toX)
                    x = toX;
            } else
            if(x > toX)
                x = toX;
            if(fromY > toY)
            {
                if(y < toY)
                    y = toY;
            } else
            if(y > toY)
                y = toY;
            map.setCamera(x, y);
            Actor.updateAll();
            paint(graphics);
            screen.flushGraphics();
            sleep(20L);
        }

    }

    /**
     * Scrolls so the actor sits at screen centre where the map allows it. Near an edge the view is
     * clamped, and actor.scrollX/offsetY hold the actor's pixel distance from centre. Tiles are 16
     * pixels (tileX << 4).
     */
    final void centerOn(Actor actor, int step)
    {
        if(actor == null)
            return;
        int px = actor.tileX << 4;
        int py = actor.tileY << 4;
        // The camera origin that puts the actor, offset by half its margin, at screen centre; for
        // example screen width 176, marginX 16 and tileX 20 give 320 - 80 = 240.
        int viewX = px - (screenWidth / 2 - actor.marginX / 2);
        int viewY = py - (screenHeight / 2 - actor.marginY / 2);
        actor.scrollX = 0;
        actor.scrollY = 0;
        // Simple case: the centred view fits inside the map, so the actor is drawn exactly at
        // centre.
        if(viewX >= 0 && viewX + screenWidth < map.pixelWidth && viewY >= 0 && viewY + screenHeight < map.pixelHeight)
        {
            if(step > 0)
                scrollCamera(cameraX, cameraY, viewX, viewY, step);
            map.setCamera(viewX, viewY);
            actor.setPixelX(screenWidth / 2 - actor.marginX / 2);
            actor.setPixelY(screenHeight / 2 - actor.marginY / 2);
            return;
        }
        int scrollX;
        int screenX;
        if(viewX < 0)
        {
            scrollX = 0;
            screenX = px;
            actor.scrollX = -(screenWidth / 2 - actor.marginX / 2 - px);
        } else
        if(viewX + screenWidth >= map.pixelWidth)
        {
            scrollX = map.pixelWidth - screenWidth;
            actor.scrollX = px - (scrollX + (screenWidth / 2 - actor.marginX / 2));
            screenX = actor.scrollX + (screenWidth / 2 - actor.marginX / 2);
        } else
        {
            scrollX = viewX;
            screenX = screenWidth / 2 - actor.marginX / 2;
        }
        int scrollY;
        int screenY;
        if(viewY < 0)
        {
            if(map.pixelHeight < screenHeight)
            {
                // A map shorter than the screen is centred vertically: height 160 on a 208-pixel
                // screen gives a camera y of -24.
                scrollY = map.pixelHeight - screenHeight >> 1;
                screenY = py - scrollY;
            } else
            {
                scrollY = 0;
                screenY = py;
            }
            actor.scrollY = -(screenHeight / 2 - actor.marginY / 2 - screenY);
        } else
        if(viewY + screenHeight >= map.pixelHeight)
        {
            if(map.pixelHeight < screenHeight)
                scrollY = map.pixelHeight - screenHeight >> 1;
            else
                scrollY = map.pixelHeight - screenHeight;
            actor.scrollY = py - (scrollY + (screenHeight / 2 - actor.marginY / 2));
            screenY = actor.scrollY + (screenHeight / 2 - actor.marginY / 2);
        } else
        {
            scrollY = viewY;
            screenY = screenHeight / 2 - actor.marginY / 2;
        }
        // Offsets are rounded toward zero to a multiple of speed; 30 with speed 4 becomes 28, and
        // -30 becomes -28 because Java's % keeps the sign.
        actor.scrollX -= actor.scrollX % actor.speed;
        actor.scrollY -= actor.scrollY % actor.speed;
        if(step > 0)
            scrollCamera(cameraX, cameraY, scrollX, scrollY, step);
        map.setCamera(scrollX, scrollY);
        actor.setPixelX(screenX);
        actor.setPixelY(screenY);
    }

    /**
     * Searches only current members by role id and returns null when none matches.
     */
    private SavedCharacter findRole(byte id)
    {
        for(int i = 0; i < memberCount; i++)
            if(party[i].id == id)
                return party[i];

        return null;
    }

    /**
     * Clears every widget on the screen, not only the party menu.
     */
    private void closePartyMenu()
    {
        screen.clearWidgets();
        partyMenu = null;
    }

    private synchronized void showTip(String text)
    {
        chatPanel.show(text, 0);
        messageShowing = true;
    }

    /**
     * No upper bound is applied.
     */
    final void addItem(int id, int count)
    {
        itemCounts[id] += count;
    }

    /**
     * Count 0 clears the entry. Otherwise the result stops at 0, so 3 minus 5 leaves 0.
     */
    private void removeItem(int id, int count)
    {
        if(count == 0)
        {
            itemCounts[id] = 0;
        } else
        {
            itemCounts[id] -= count;
            if(itemCounts[id] < 0)
                itemCounts[id] = 0;
        }
    }

    /**
     * member is a role id. At least one copy must be in stock. The item's kind picks the slot,
     * unequip returns the old item to stock first, and then one copy is taken.
     */
    final void equipItem(int member, int id)
    {
        if(itemCounts[id] <= 0)
            return;
        Item item;
        if((item = Item.get((byte)id)).kind == 1)
        {
            unequip((byte)member, (byte)1);
            equipSlots[member * 3] = (byte)id;
        } else
        if(item.kind == 2)
        {
            unequip((byte)member, (byte)2);
            equipSlots[member * 3 + 1] = (byte)id;
        } else
        if(item.kind == 3)
        {
            unequip((byte)member, (byte)3);
            equipSlots[member * 3 + 2] = (byte)id;
        }
        itemCounts[id]--;
    }

    /**
     * Slots 1..3 map to offsets 0..2. A removed item returns to stock, and hp and mp are clipped
     * because the new maxima can be lower without it. member must be a current party role id,
     * since findRole's result is used without a null check.
     */
    final void unequip(byte member, byte slot)
    {
        byte removed = 0;
        if(slot == 1)
        {
            removed = equipSlots[member * 3];
            equipSlots[member * 3] = 0;
        } else
        if(slot == 2)
        {
            removed = equipSlots[member * 3 + 1];
            equipSlots[member * 3 + 1] = 0;
        } else
        if(slot == 3)
        {
            removed = equipSlots[member * 3 + 2];
            equipSlots[member * 3 + 2] = 0;
        }
        if(removed != 0)
        {
            addItem(removed, 1);
            Actor actor;
            if((actor = findRole(member)).hp > actor.maxHp())
                actor.hp = actor.maxHp();
            if(actor.mp > actor.maxMp())
                actor.mp = actor.maxMp();
        }
    }

    /**
     * Always four entries, with "-" for empty slots.
     */
    final String[] memberNames()
    {
        String names[] = new String[4];
        for(int i = 0; i < 4; i++)
            if(party[i] != null)
                names[i] = party[i].name;
            else
                names[i] = "-";

        return names;
    }

    /**
     * Always four entries, with -127 for empty slots, matching memberSlots.
     */
    final byte[] memberIds()
    {
        byte ids[] = new byte[4];
        for(int i = 0; i < 4; i++)
            if(party[i] != null)
                ids[i] = (byte)party[i].id;
            else
                ids[i] = -127;

        return ids;
    }

    /**
     * Adds 10000 to the money counter.
     */
    public static final void buyGold(int amount)
    {
        instance.itemCounts[0] += 10000;
    }

    public static final void addRing()
    {
        // Item 57 gains one copy.
        instance.itemCounts[57]++;
    }

    public static final void enableDoubleDrop()
    {
        // Flag 88 doubles drop chances in rollDrops and removes option 41 from showPayMenu.
        instance.globalFlags[88] = 1;
    }

    public static final void levelUpActive()
    {
        // Adds exactly the exp needed for the current level, so levelUpRole gains at least one
        // level unless the cap is reached; any extra exp carries over.
        instance.activeRole.exp += instance.activeRole.expForLevel();
        instance.levelUpRole(instance.activeRole, true);
        instance.activeRole.refreshMax();
        instance.showMessage("\u4ed8\u8d39\u6210\u529f\uff0c \u8be5\u89d2\u8272\u5df2\u5347\u7ea7\uff01", (byte)0, (byte)1, true, true, false);
    }

    /**
     * Runs a menu id. Several cases open another menu whose choice comes back here through
     * showCommandMenu and similar, so menus nest on the call stack. Battle ids 26..31 act on
     * activeRole and must run only while it is set.
     */
    public final void handleCommand(byte command)
    {
        switch(command)
        {
        case 0:
            return;

        case 1:
            return;

        case 2:
            return;

        case 3:
            // System submenu: save, load, options and exit.
            showCommandMenu(new byte[] {
                4, 5, 6, 7
            }, labels[3]);
            return;

        case 4:
            showSaveMenu();
            return;

        case 5:
            showLoadMenu();
            return;

        case 6:
            showOptionsMenu();
            return;

        case 7:
            // showMessage returns 0 for confirm, so 0 leaves the game for the main menu.
            if(showMessage("\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", (byte)0, (byte)1, true, true, true) == 0)
            {
                screen.popWidget();
                screen.popWidget();
                fadeOut(graphics);
                Actor.lockPose = false;
                exitToMainMenu();
                return;
            }
            break;

        case 8:
        case 9:
        case 10:
            // Commands 8..10 save to slots 0..2.
            int slot = command - 8;
            // Saves when the slot is empty, or when the overwrite prompt returns anything but 1.
            if(globalSettings[slot + 1] != 1 || showMessage("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte)0, (byte)1, true, true, true) != 1)
                try
                {
                    // No slot loaded means a new store. A different slot copies the current store
                    // first, so role records of absent roles carry over. The same slot is
                    // reopened.
                    if(saveSlot == -1)
                        RecordStoreUtil.create(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(slot).toString(), 5);
                    else
                    if(saveSlot != slot)
                        RecordStoreUtil.copy(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(saveSlot).toString(), new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(slot).toString());
                    else
                        RecordStoreUtil.open(new StringBuffer(String.valueOf(saveName)).append("_").append("slot").append(slot).toString(), 5, null);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // Record 1 layout, in exactly the order loadSlot reads it.
                    out.writeByte(1);
                    out.writeByte(currentMap);
                    for(int i = 0; i < globalFlags.length; i++)
                        out.writeByte(globalFlags[i]);

                    for(int i = 0; i < 128; i++)
                        out.writeInt(itemCounts[i]);

                    for(int i = 0; i < equipSlots.length; i++)
                        out.writeByte(equipSlots[i]);

                    out.writeByte(memberCount);
                    for(int i = 0; i < memberCount; i++)
                        out.writeByte(memberSlots[i]);

                    if(rewardItems != null)
                    {
                        out.writeByte(ByteUtil.toByte(rewardItems.length));
                        for(int i = 0; i < rewardItems.length; i++)
                            out.writeInt(rewardItems[i]);

                    } else
                    {
                        out.writeByte(0);
                    }
                    RecordStoreUtil.write(bytes.toByteArray(), 1);
                    for(int i = 0; i < memberCount; i++)
                    {
                        ByteArrayOutputStream roleBytes = new ByteArrayOutputStream();
                        party[i].save(new DataOutputStream(roleBytes));
                        // Each member goes to record 2 + role id, matching openSlotStream and
                        // loadMap.
                        RecordStoreUtil.write(roleBytes.toByteArray(), 2 + party[i].id);
                    }

                    // Roles that left the party are written too, and storedRoles is dropped once
                    // they are.
                    if(storedRoles != null)
                    {
                        Enumeration enumeration = storedRoles.elements();
                        while(enumeration.hasMoreElements())
                        {
                            Actor actor = (SavedCharacter)enumeration.nextElement();
                            ByteArrayOutputStream roleBytes = new ByteArrayOutputStream();
                            actor.save(new DataOutputStream(roleBytes));
                            RecordStoreUtil.write(roleBytes.toByteArray(), 2 + actor.id);
                        }
                        storedRoles = null;
                    }
                    RecordStoreUtil.close();
                    // Marks the slot used, then stamps its name in the global store.
                    globalSettings[slot + 1] = 1;
                    RecordStoreUtil.open("global001", 1, null);
                    String names[] = saveNames;
                    // Calendar fields: 1 year, 2 zero-based month (hence + 1), 5 day of month, 11
                    // hour of day, 12 minute, 13 second.
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    String year = String.valueOf(calendar.get(1));
                    String month = String.valueOf(calendar.get(2) + 1);
                    String day = String.valueOf(calendar.get(5));
                    String hour = String.valueOf(calendar.get(11));
                    String minute = String.valueOf(calendar.get(12));
                    String second = String.valueOf(calendar.get(13));
                    // Parts are not zero padded, so 9 hours 5 minutes 3 seconds reads "9:5:3 ".
                    String stamp = new StringBuffer(String.valueOf(hour)).append(":").append(minute).append(":").append(second).append(" ").toString();
                    if(calendar.get(2) + 1 <= 9 && calendar.get(5) <= 9)
                        stamp = new StringBuffer(String.valueOf(stamp)).append(year).append("-").append(month).append("-").append(day).toString();
                    else
                    if(calendar.get(2) + 1 > 9 && calendar.get(5) > 9)
                        stamp = new StringBuffer(String.valueOf(stamp)).append(year).append("-").append(month).append("-").append(day).toString();
                    else
                    if(calendar.get(2) + 1 <= 9 && calendar.get(5) > 9)
                        stamp = new StringBuffer(String.valueOf(stamp)).append(year).append("-").append(month).append("-").append(day).toString();
                    else
                    if(calendar.get(2) + 1 > 9 && calendar.get(5) <= 9)
                        stamp = new StringBuffer(String.valueOf(stamp)).append(year).append("-").append(month).append("-").append(day).toString();
                    names[slot] = stamp;
                    saveGlobals();
                    RecordStoreUtil.close();
                    showMessage("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte)0, (byte)-1, true, true, true);
                    saveSlot = (byte)slot;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            break;

        case 11:
        case 12:
        case 13:
            // Commands 11..13 load slots 0..2, and only a slot marked used in globalSettings does
            // anything.
            byte loadSlotIndex = (byte)(command - 11);
            if(globalSettings[loadSlotIndex + 1] == 1)
            {
                fadeOut(graphics);
                screen.popWidget();
                screen.popWidget();
                // party and rewardItems are nulled so loadMap rebuilds the party from the slot and
                // loadSlot supplies fresh records; counts are zeroed before loadSlot refills them.
                party = null;
                rewardItems = null;
                unloadScene();
                for(int i = 0; i < 128; i++)
                    itemCounts[i] = 0;

                saveSlot = loadSlotIndex;
                loadSlot(loadSlotIndex);
                // startMap now holds the map byte read from the save.
                loadMap(startMap, false);
                screen.setSoftKeys((byte)3, (byte)-1);
                if(storedRoles != null)
                {
                    storedRoles.clear();
                    storedRoles = null;
                    return;
                }
            }
            break;

        case 14:
            // The options menu shows id 14 while sound is on, so choosing it writes flags 0 (off);
            // id 15 writes 1 (on).
            setSoundFlags((byte)0, inWar);
            return;

        case 15:
            setSoundFlags((byte)1, inWar);
            return;

        case 16:
            // Id 16 appears while speed is 4 and sets 8; id 17 sets it back to 4.
            setMoveSpeed((byte)8);
            return;

        case 17:
            setMoveSpeed((byte)4);
            return;

        case 26:
            // Casts the first skill in the active role's list.
            castSkill(activeRole.skillIds[0]);
            return;

        case 27:
            String skillTexts[] = skillNames(activeRole.skillIds);
            int menuWidth = screenWidth >> 1;
            int rows = 4;
            // Four rows, or one row per skill on screens taller than 260 pixels.
            if(screenHeight > 260)
                rows = skillTexts.length;
            ListMenu skillMenu;
            (skillMenu = new ListMenu(menuWidth, rows, null, skillTexts, null, activeRole.skillIds, screen)).setPosition(0, 0);
            // Skills that are unknown or cost more than the current mp are greyed out.
            skillMenu.setDisabled(skillDisabled(activeRole.skillIds, activeRole));
            skillMenu.setSoftKeys((byte)0, (byte)1);
            byte skillChoice;
            // Menu ids are skill ids, so a positive result is the skill to cast.
            if((skillChoice = ListMenu.runMenu(true, skillMenu, screen)) > 0)
                castSkill(skillChoice);
            return;

        case 28:
            Vector items;
            String itemTexts[];
            String helpTexts[];
            byte ids[];
            // Only kind-0 items are listed. With none in stock, a placeholder with id -1 is shown,
            // and picking it does nothing.
            if((items = collectItems(null, (byte)0)).size() == 0)
            {
                itemTexts = new String[] {
                    "\u7a7a"
                };
                helpTexts = new String[] {
                    "\u65e0\u7269\u54c1"
                };
                ids = new byte[] {
                    -1
                };
            } else
            {
                itemTexts = itemLabels(items);
                helpTexts = itemDescriptions(items);
                ids = itemIds(items);
            }
            ListMenu itemMenu;
            (itemMenu = new ListMenu(screenWidth, 4, null, itemTexts, null, ids, screen)).setPosition(0, 0);
            itemMenu.setSoftKeys((byte)0, (byte)1);
            byte itemChoice;
            if((itemChoice = ListMenu.runMenuWithInfo(true, itemMenu, helpTexts, screen)) != -1)
                applyItem(partyIndexOf((byte)activeRole.id), itemChoice);
            return;

        case 29:
            showStatus();
            return;

        case 30:
            // Resting restores a twentieth of base max hp and mp, at least 2 each: base 30 gives
            // 1, raised to 2; base 100 gives 5. Then the turn ends.
            int hpGain = activeRole.maxHpBase / 20;
            activeRole.heal(hpGain < 2 ? 2 : hpGain);
            int mpGain = activeRole.maxMpBase / 20;
            activeRole.restoreMp(mpGain < 2 ? 2 : mpGain);
            activeRole.resetGauge();
            activeRole = null;
            return;

        case 31:
            tryEscape();
            return;

        case 32:
        case 33:
        case 34:
        case 35:
            return;

        case 36:
            // Ids 36..43 only record a pending action number for PayDispatch.
            PayDispatch.setPendingAction(1);
            return;

        case 37:
            PayDispatch.setPendingAction(2);
            return;

        case 38:
            PayDispatch.setPendingAction(3);
            return;

        case 39:
            PayDispatch.setPendingAction(4);
            return;

        case 40:
            return;

        case 41:
            PayDispatch.setPendingAction(5);
            return;

        case 42:
            return;

        case 43:
            PayDispatch.setPendingAction(6);
            break;

        default:
            break;
        }
    }

    /**
     * Only text, buttons and modal reach the dialog; style 3 and type 0 are fixed. Callers treat 0
     * as confirm.
     */
    private int showMessage(String text, byte type, byte buttons, boolean wrap, boolean wait, boolean modal)
    {
        return showDialog(3, text, (byte)0, buttons, modal);
    }

    /**
     * Returns 0 when Skill.showMessage reports true, otherwise 1.
     */
    private int showDialog(int style, String text, byte type, byte buttons, boolean modal)
    {
        if(Skill.showMessage(text, style, type, buttons, (byte)0, screen, modal))
            return 0;
        else
            return 1;
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onWidgetConfirmed(Widget widget)
    {
        // Only the shop reacts to confirmation, by completing the trade.
        if(widget != partyMenu && widget == shopPanel)
            shopPanel.confirmTrade();
    }

    public final void onWidgetClosed(Widget widget)
    {
        // Closing the party menu fades the map back in; closing the shop also ends the talk with
        // the NPC.
        if(widget == partyMenu)
        {
            partyMenu = null;
            screen.popWidget();
            fadeIn(graphics, false);
        } else
        if(widget == shopPanel)
        {
            shopPanel = null;
            screen.popWidget();
            endTalk();
        }
    }

    public final void onWidgetChanged(Widget widget)
    {
        // Any widget other than a ListMenu treats a change as a confirmation.
        if(!(widget instanceof ListMenu))
            onWidgetConfirmed(widget);
    }

    public final void resumeControl()
    {
        // Battle input goes through the battle menu, so soft keys are hidden.
        if(inWar)
        {
            screen.hideSoftKeys();
            return;
        } else
        {
            screen.setSoftKeys((byte)3, (byte)-1);
            return;
        }
    }

    /**
     * Like unloadScene, but also forgets roles that left the party.
     */
    public final void releaseScene()
    {
        unloadScene();
        if(storedRoles != null)
        {
            storedRoles.clear();
            storedRoles = null;
        }
    }

    /**
     * Drops every scene resource: music, cached sprites, actor images, triggers, skills and the
     * map. reloadLeader makes the next loadMap reload the leader's sprite.
     */
    private void unloadScene()
    {
        stopMusic((byte)100);
        Sprite.releaseAll();
        reloadLeader = true;
        // Each actor's sprite references are dropped before clearAll so their images can be
        // collected.
        Enumeration enumeration = Actor.actors.elements();
        Actor actor;
        while(enumeration.hasMoreElements())
        {
            (actor = (Actor)enumeration.nextElement()).sprite = null;
            if(actor.sprites != null)
            {
                for(int i = 0; i < actor.sprites.length; i++)
                    actor.sprites[i] = null;

                actor.sprites = null;
            }
        }
        Actor.clearAll();
        Trigger.clear();
        Skill.reset();
        map.release();
        map = null;
        // Nulling numberFont makes drawNumber load the font again on next use.
        numberFont = null;
        hpNumImage = null;
        mpNumImage = null;
        System.gc();
    }

    /**
     * Id 0 becomes "-"; other ids are looked up in Skill.table by Byte key.
     */
    private static String[] skillNames(byte ids[])
    {
        String names[] = new String[ids.length];
        for(int i = 0; i < names.length; i++)
            if(ids[i] != 0)
            {
                names[i] = ((Skill)Skill.table.get(new Byte(ids[i]))).name;
            } else
            {
                names[i] = "-";
            }

        return names;
    }

    private static boolean[] skillDisabled(byte ids[], Actor actor)
    {
        boolean disabled[] = new boolean[ids.length];
        for(int i = 0; i < disabled.length; i++)
        {
            Skill skill;
            // An unknown skill or one costing more than the actor's current mp is disabled.
            if((skill = Skill.get(ids[i])) == null || skill.cost > actor.mp)
                disabled[i] = true;
        }

        return disabled;
    }

    /**
     * Appends to the given vector or a new one, in item-id order, skipping zero counts. Kind -1
     * accepts every kind.
     */
    final Vector collectItems(Vector items, byte kind)
    {
        if(items == null)
            items = new Vector();
        for(int i = 0; i < 128; i++)
            if(itemCounts[i] != 0)
            {
                Item item;
                if((item = Item.get((byte)i)) != null && (item.kind == kind || kind == -1))
                    items.addElement(item);
            }

        return items;
    }

    final String[] itemLabels(Vector items)
    {
        String texts[] = new String[items.size()];
        for(int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            // Name, four spaces, a multiplication sign and the count, so a count of 3 ends in "×
            // 3".
            texts[i] = new StringBuffer(String.valueOf(item.name)).append("    \u00d7 ").append(itemCounts[item.id]).toString();
        }

        return texts;
    }

    static String[] itemDescriptions(Vector items)
    {
        String texts[] = new String[items.size()];
        for(int i = 0; i < items.size(); i++)
            texts[i] = ((Item)items.elementAt(i)).description;

        return texts;
    }

    static byte[] itemIds(Vector items)
    {
        byte ids[] = new byte[items.size()];
        for(int i = 0; i < items.size(); i++)
            ids[i] = ((Item)items.elementAt(i)).id;

        return ids;
    }

    /**
     * member is a party index, with -127 meaning none. Kind 0 is consumed at once; in battle it
     * heals a chosen member and ends the turn, and outside battle it animates on party[member].
     * Kinds 1..3 are equipped on party[member] when canEquip allows.
     */
    final void applyItem(byte member, byte itemId)
    {
        Item item = Item.get(itemId);
        if(member == -127)
            return;
        Actor actor = party[member];
        activeRoleIndex = member;
        if(item.kind == 0)
        {
            removeItem(itemId, 1);
            Actor target = null;
            // An effect-5 item revives a fallen target (state 60) among the party slots 3..5 and
            // counts it as living again.
            if(item.effect == 5 && inWar && (target = chooseTarget(3, 5)) != null && target.state == 60)
            {
                target.stand();
                warPartyCount++;
            }
            if(item.hpRestore != 0)
                if(inWar)
                {
                    // The revived target is reused; other items ask for a target among the party
                    // slots.
                    if(item.effect != 5)
                        target = chooseTarget(3, 5);
                    if(target == null)
                        return;
                    target.showFloatText(target.heal(item.hpRestore), true);
                    // Blocks until the floating number has finished.
                    while(target.floatTextVisible)
                    {
                        Actor.updateAll();
                        paint(graphics);
                        screen.flushGraphics();
                        sleep(18L);
                    }

                } else
                {
                    showHpChange(item.hpRestore);
                }
            if(item.mpRestore != 0)
                if(inWar)
                {
                    // An item with both hp and mp reuses the target chosen for hp.
                    if(item.hpRestore == 0)
                        target = chooseTarget(3, 5);
                    if(target == null)
                        return;
                    target.showFloatText(target.restoreMp(item.mpRestore), false);
                    while(target.floatTextVisible)
                    {
                        Actor.updateAll();
                        paint(graphics);
                        screen.flushGraphics();
                        sleep(18L);
                    }

                } else
                {
                    showMpChange(item.mpRestore);
                }
            // Using an item takes the whole battle turn.
            if(inWar)
            {
                activeRole.resetGauge();
                activeRole = null;
                return;
            }
        } else
        if(item.kind == 1 || item.kind == 3 || item.kind == 2)
            if(item.canEquip(actor))
            {
                equipItem(actor.id, itemId);
                showMessage(new StringBuffer(String.valueOf(actor.name)).append("\u5df2\u7ecf\u88c5\u5907\u4e86").append(item.name).toString(), (byte)0, (byte)-1, true, true, true);
                return;
            } else
            {
                showMessage(new StringBuffer(String.valueOf(actor.name)).append("\u6ca1\u6709\u8fbe\u5230\u88c5\u5907").append(item.name).append("\u7684\u6761\u4ef6\uff01").toString(), (byte)0, (byte)-1, false, false, true);
                return;
            }
    }

    private boolean levelUpRole(Actor actor, boolean flag)
    {
        boolean leveled = false;
        // Flag 77 set to 1 raises the cap from 15 to 30.
        int maxLevel = globalFlags[77] == 1 ? 30 : 15;
        while(actor.level < maxLevel && actor.exp >= actor.expForLevel())
        {
            leveled = true;
            // Each pass pays the cost of the current level, then advances. If expForLevel gives
            // 100 and then 120, exp 250 reaches the next level with 150 and the one after with 30.
            actor.exp -= actor.expForLevel();
            actor.level++;
            byte data[] = loadRoleData(actor.id, actor.level);
            actor.addStats(data);
            byte skillId;
            if((skillId = data[data.length - 1]) != 0)
            {
                // The skill is registered before Skill.get so its name can be read.
                Skill.register(skillId, Skill.data().get(new StringBuffer().append(skillId).toString()));
                Skill skill = Skill.get(skillId);
                if(learnMessage == null)
                    learnMessage = new StringBuffer("\u5b66\u4f1a\u4e86#r").append(skill.name).append("#").toString();
                else
                    learnMessage = new StringBuffer(String.valueOf(learnMessage)).append("\u3001#r").append(skill.name).append("#").toString();
                actor.addSkill(skillId);
            }
        }
        return leveled;
    }

    /**
     * Walks the actor through each path step, blocking until its state returns to 0 on every tile.
     * Steps equal to the current tile are skipped, since paths include the start. followCamera
     * makes this loop drive updateMove itself.
     */
    private void walkAlong(byte route[][], Actor actor, byte destX, byte destY, Vector steps, boolean followCamera)
    {
        if(steps == null)
        {
            // Without steps given, a path is found from the actor's tile to the destination.
            steps = map.findPath(actor.tileX, actor.tileY, destX, destY);
        }
        int size = steps.size();
        for(int i = 0; i < size; i++)
        {
            byte step[];
            if((step = (byte[])steps.elementAt(i))[0] != actor.tileX || step[1] != actor.tileY)
            {
                actor.startMove(directionOf((byte)actor.tileX, (byte)actor.tileY, step[0], step[1]));
                while(actor.state != 0)
                {
                    sleep(20L);
                    if(followCamera)
                        actor.scroll();
                    Actor.updateAll();
                    paint(graphics);
                    screen.flushGraphics();
                }
            }
        }

        // Idle is forced after the walk, even when no step moved.
        actor.state = 0;
        actor.idle();
        sleep(20L);
    }

    /**
     * 0 is +x, 1 is -x, 2 is +y and 3 is -y; from (5, 5) to (6, 5) gives 0. A diagonal step also
     * gives 3.
     */
    private static int directionOf(int fromX, int fromY, int toX, int toY)
    {
        if(fromX == toX)
        {
            if(fromY > toY)
                return 3;
            else
                return 2;
        }
        if(fromY == toY)
        {
            if(fromX > toX)
                return 1;
            else
                return 0;
        } else
        {
            return 3;
        }
    }

    private void showCommandMenu(byte ids[], String title)
    {
        String texts[] = textsFor(ids);
        ListMenu menu;
        (menu = new ListMenu((screenWidth >> 1) + (screenWidth >> 2), texts.length + (title != null ? 1 : 0), title, texts, null, ids, screen)).setSoftKeys((byte)0, (byte)1);
        handleCommand(ListMenu.runMenu(true, menu, screen));
    }

    final void showSaveMenu()
    {
        String texts[] = {
            saveNames[0], saveNames[1], saveNames[2]
        };
        // Ids 8..10 are the save commands for slots 0..2.
        byte ids[] = {
            8, 9, 10
        };
        ListMenu menu;
        (menu = new ListMenu((screenWidth >> 1) + (screenWidth >> 2), texts.length + 1, labels[4], texts, null, ids, screen)).setSoftKeys((byte)0, (byte)1);
        handleCommand(ListMenu.runMenu(true, menu, screen));
    }

    final void showLoadMenu()
    {
        String texts[] = {
            saveNames[0], saveNames[1], saveNames[2]
        };
        // Ids 11..13 are the load commands for slots 0..2.
        byte ids[] = {
            11, 12, 13
        };
        ListMenu menu;
        (menu = new ListMenu((screenWidth >> 1) + (screenWidth >> 2), texts.length + 1, labels[5], texts, null, ids, screen)).setSoftKeys((byte)0, (byte)1);
        handleCommand(ListMenu.runMenu(true, menu, screen));
    }

    final void showOptionsMenu()
    {
        byte ids[];
        if(inWar)
        {
            ids = new byte[3];
            // Each entry's id is the command that flips the current setting. In battle, id 7
            // (exit) is added.
            ids[0] = isSoundOn() ? (byte)14 : (byte)15;
            ids[1] = hasSpeedBonus() ? (byte)17 : (byte)16;
            ids[2] = 7;
        } else
        {
            ids = new byte[2];
            ids[0] = isSoundOn() ? (byte)14 : (byte)15;
            ids[1] = hasSpeedBonus() ? (byte)17 : (byte)16;
        }
        String texts[] = textsFor(ids);
        ListMenu menu;
        (menu = new ListMenu((screenWidth >> 1) + (screenWidth >> 2), texts.length + 1, labels[6], texts, null, ids, screen)).setSoftKeys((byte)0, (byte)1);
        handleCommand(ListMenu.runMenu(true, menu, screen));
    }

    /**
     * Command 31 appears only when the war record's escape flag is 1. The menu sits at the bottom
     * right of the battle map. Its corner is kept for the portrait that paint draws beside it
     * while battleMenuOpen is true.
     */
    private void showBattleMenu()
    {
        battleMenuOpen = true;
        byte ids[];
        if(canEscape)
            ids = new byte[] {
                27, 28, 29, 6, 31, 30, 43
            };
        else
            ids = new byte[] {
                27, 28, 29, 6, 30, 43
            };
        String texts[] = textsFor(ids);
        ListMenu menu;
        (menu = new ListMenu((screenWidth >> 2) + 5, ids.length, null, texts, null, ids, screen)).setPosition(screenWidth - menu.getWidth(), map.pixelHeight - menu.getHeight());
        dialogX = menu.getX();
        dialogY = menu.getY();
        menu.setSoftKeys((byte)0, (byte)-1);
        byte choice = ListMenu.runMenu(true, menu, screen);
        battleMenuOpen = false;
        handleCommand(choice);
    }

    /**
     * An id not found returns 0, the leader.
     */
    final byte partyIndexOf(byte id)
    {
        for(byte i = 0; i < party.length; i++)
            if(party[i] != null && party[i].id == id)
                return i;

        return 0;
    }

    private void showStatus()
    {
        StatusPanel status;
        (status = new StatusPanel(null, this, screen, screenWidth, screenHeight)).setListener(this);
        status.setSoftKeys((byte)-1, (byte)1);
        screen.pushWidget(status);
        while(status != null)
        {
            int key;
            // Key code 64 closes the panel; other keys go to it.
            if((key = screen.getKey()) == 64)
            {
                screen.resetKeys();
                status = null;
                screen.popWidget();
            } else
            {
                status.handleKey(key);
            }
            screen.flushGraphics();
            sleep(20L);
        }
    }

    /**
     * Chance is 65 plus the active role's agility minus the highest fleeLevel among enemies, and a
     * roll of 0..99 must not exceed it. Agility 10 against fleeLevel 20 gives 55, so a roll of 40
     * escapes and 70 fails.
     */
    private void tryEscape()
    {
        short strongest = 0;
        Enumeration enumeration = Actor.actors.elements();
        while(enumeration.hasMoreElements())
        {
            Actor enemy;
            if((enemy = (Actor)enumeration.nextElement()).kind == 2)
            {
                strongest = strongest < enemy.fleeLevel ? enemy.fleeLevel : strongest;
                System.out.println(strongest);
            }
        }
        int chance = 65 + activeRole.getAgility() - strongest;
        int roll = Math.abs(Actor.random.nextInt() % 100);
        System.out.println(new StringBuffer(String.valueOf(roll)).append(" --> ").append(chance).toString());
        // The turn ends and fallen members come back with a tenth of base max hp whether or not
        // the escape works.
        activeRole.resetGauge();
        activeRole = null;
        for(int i = 0; i < memberCount; i++)
            if(party[i].state == 60)
            {
                party[i].hp += party[i].maxHpBase / 10;
                party[i].state = 0;
                warPartyCount++;
            }

        if(roll > chance)
        {
            showTip("\u9003\u8dd1\u5931\u8d25\uff01");
            return;
        } else
        {
            showTip("\u9003\u8dd1\u6210\u529f\uff01");
            returnToMap();
            return;
        }
    }

    /**
     * Pointer selection over enemy slots 0..2 only. Each box is 32 pixels wide around the slot
     * centre and runs from 32 above to 8 below it; slot 0 at (2, 10) covers x 24..55 and y
     * 136..175. The first tap selects the slot, a second tap on the same slot confirms it.
     */
    public final boolean selectTargetAt(int x, int y)
    {
        if(!targeting)
            return false;
        for(int i = 0; i < 3; i++)
        {
            int slotX = (slotPositions[i][0] << 4) + 8;
            int slotY = (slotPositions[i][1] << 4) + 8;
            if(x >= slotX - 16 && x < slotX + 16 && y >= slotY - 32 && y < slotY + 8)
            {
                if(targetIndex == i)
                    targetConfirmed = true;
                else
                    targetIndex = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Cycles through slots first..last with wrap-around, skipping empty slots in the current
     * direction. Key code 1 moves forward, 2 moves back, 16 or 32 or a pointer confirm returns the
     * actor, and 64 returns null. While waiting, a cursor and the target's name are drawn each
     * frame.
     */
    private Actor chooseTarget(int first, int last)
    {
        screen.setSoftKeys((byte)0, (byte)1);
        targetIndex = first;
        int step = 1;
        targeting = true;
        targetConfirmed = false;
        while(true)
        {
            Actor actor;
            if((actor = Actor.getAt(slotPositions[targetIndex][0], slotPositions[targetIndex][1])) != null)
            {
                int key = screen.getKey();
                screen.resetKeys();
                if(key == 1)
                {
                    step = 1;
                } else
                if(key == 2)
                {
                    step = -1;
                } else
                if(targetConfirmed || key == 16 || key == 32)
                {
                    screen.hideSoftKeys();
                    targeting = false;
                    return actor;
                } else
                if(key == 64)
                {
                    targeting = false;
                    screen.hideSoftKeys();
                    return null;
                } else
                {
                    Actor.updateAll();
                    paint(graphics);
                    int cursorX = actor.pixelX - cameraX - 16;
                    int cursorY = actor.pixelY - cameraY - 16;
                    cursorSprites.draw(cursorX, cursorY, graphics);
                    cursorSprites.nextFrame();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameScreen.drawText(actor.name, 1, 1, 16777215, 0, 20, graphics);
                    screen.flushGraphics();
                    sleep(20L);
                    continue;
                }
            }
            // Keys 1 and 2 reach here too, so they advance as well as set the direction.
            targetIndex += step;
            if(targetIndex > last)
            {
                targetIndex = first;
                continue;
            }
            if(targetIndex < first)
                targetIndex = last;
        }
    }

    /**
     * Kind 0 attacks an enemy slot through executeSkill, with mp paid only after a target is
     * chosen. Other kinds are support: range 0 asks for one party target, and any other range hits
     * the living party without asking. A cancelled choice leaves activeRole set, so the battle
     * menu opens again.
     */
    private void castSkill(byte skillId)
    {
        Skill skill;
        if((skill = Skill.get(skillId)) == null)
            return;
        if(skill.kind == 0)
        {
            Actor target = chooseTarget(0, 2);
            if(target != null)
            {
                activeRole.mp -= skill.cost;
                executeSkill(target, skill);
            }
            return;
        }
        if(skill.range == 0)
        {
            Actor target;
            if((target = chooseTarget(3, 5)) != null)
            {
                playSkillEffect(target, skill);
                activeRole.resetGauge();
                activeRole.mp -= skill.cost;
                activeRole = null;
            }
            return;
        }
        playSkillEffect(null, skill);
        activeRole.resetGauge();
        activeRole.mp -= skill.cost;
        activeRole = null;
    }

    /**
     * Ranges 1 and 2 hit a group: every kind-2 actor when a party member uses a skill not of kind
     * 1, otherwise the living party. Arrays are sized by warRoleCount or warPartyCount, so those
     * counts must match the actors found. Other ranges hit only the given target.
     */
    private Actor[] selectTargets(Actor target, Skill skill, boolean byPlayer)
    {
        Actor targets[];
        if(skill.range == 1 || skill.range == 2)
        {
            if(byPlayer && (!byPlayer || skill.kind != 1))
            {
                targets = new Actor[warRoleCount];
                int count = 0;
                Enumeration enumeration = Actor.actors.elements();
                while(enumeration.hasMoreElements())
                {
                    Actor actor;
                    if((actor = (Actor)enumeration.nextElement()).kind == 2)
                        targets[count++] = actor;
                }
            } else
            {
                targets = new Actor[warPartyCount];
                int count = 0;
                for(int i = 0; i < memberCount; i++)
                    if(party[i].state != 60)
                        targets[count++] = party[i];

            }
        } else
        {
            targets = new Actor[] {
                target
            };
        }
        return targets;
    }

    /**
     * Ready means no floating text and a state of 0 or fallen (60).
     */
    private static boolean allReady(Actor actors[])
    {
        for(int i = 0; i < actors.length; i++)
            if(actors[i].floatTextVisible || actors[i].state != 0 && actors[i].state != 60)
                return false;

        return true;
    }

    /**
     * Plays the animation over each target, 8 pixels right and 24 up of its pixel position, then
     * heals every target not fallen by skill.power.
     */
    private void playSkillEffect(Actor target, Skill skill)
    {
        Actor targets[];
        if(skill.range != 0)
        {
            targets = new Actor[warPartyCount];
            int count = 0;
            for(int i = 0; i < memberCount; i++)
                if(party[i].state != 60)
                    targets[count++] = party[i];

        } else
        {
            targets = new Actor[] {
                target
            };
        }
        skill.startAnimation();
        while(skill.anim.frameIndex < skill.anim.frameCount)
        {
            paint(graphics);
            for(int i = 0; i < targets.length; i++)
            {
                int x = targets[i].pixelX + 8;
                int y = targets[i].pixelY - 16 - 8;
                skill.anim.draw(x, y, graphics);
            }

            skill.nextFrame();
            screen.flushGraphics();
            sleep(20L);
        }
        skill.anim = null;
        for(int i = 0; i < targets.length; i++)
            if(targets[i].state != 60)
            {
                int healed = targets[i].heal(skill.power);
                targets[i].showFloatText(healed, true);
            }

    }

    private void executeSkill(Actor target, Skill skill)
    {
        System.out.println(new StringBuffer(String.valueOf(activeRole.name)).append(" use skill: ").append(skill.name).toString());
        // Home tile, restored after a melee motion.
        int homeX = activeRole.tileX;
        int homeY = activeRole.tileY;
        Actor targets[] = selectTargets(target, skill, activeRole instanceof SavedCharacter);
        if(skill.motion == 1)
        {
            if(activeRole instanceof SavedCharacter)
            {
                // Motion 1 moves next to the target: party attackers end 32 pixels to its right,
                // monsters 32 pixels to its left.
                Actor.moveTo(activeRole, target.tileX, target.tileY);
                activeRole.syncPixel();
                activeRole.pixelX += 32;
            } else
            {
                Actor.moveTo(activeRole, target.tileX, target.tileY);
                activeRole.syncPixel();
                activeRole.pixelX -= 32;
            }
        }
        activeRole.playAttack(skill.motion);
        // State 30 lasts while the attack pose plays.
        while(activeRole.state == 30)
        {
            Actor.updateAll();
            paint(graphics);
            screen.flushGraphics();
            sleep(20L);
        }

        activeRole.resetGauge();
        boolean applied = false;
        boolean animated = false;
        int effectX = 0;
        int effectY = 0;
        if(skill.animated == 1)
        {
            System.out.println(new StringBuffer(String.valueOf(skill.name)).append(" have skill animation").toString());
            skill.startAnimation();
            animated = true;
            if(activeRole instanceof SavedCharacter)
            {
                byte dx = 0;
                byte dy = 0;
                // Skills below animId 50 get no offset.
                if(skill.animId >= 50)
                {
                    dx = partyAnimOffsets[skill.animId - 50][0];
                    dy = partyAnimOffsets[skill.animId - 50][1];
                }
                if(skill.range == 1)
                {
                    // Area effects on the enemy side are drawn at a fixed point two tiles right of
                    // enemy slot 0: ((2 + 2) << 4) + 8 = 72 and (10 << 4) + 8 = 168, before camera
                    // and offset.
                    effectX = (slotPositions[0][0] + 2 << 4) + 8 - cameraX + dx;
                    effectY = (slotPositions[0][1] << 4) + 8 - cameraY + dy;
                } else
                if(skill.range == 0)
                {
                    // Single-target effects are drawn by the target itself through showEffectAt.
                    effectX = target.pixelX - cameraX + 16 + 8 + dx;
                    effectY = target.pixelY - cameraY + 16 + dy;
                    target.showEffectAt(effectX, effectY);
                    effect = skill.anim;
                } else
                if(skill.range == 2)
                {
                    for(int i = 0; i < targets.length; i++)
                    {
                        effectX = targets[i].pixelX - cameraX + 16 + 8 + dx;
                        effectY = targets[i].pixelY - cameraY + 16 + dy;
                        targets[i].showEffectAt(effectX, effectY);
                    }

                    effect = skill.anim;
                }
            } else
            {
                byte dx = 0;
                byte dy = 0;
                if(skill.animId >= 50)
                {
                    dx = enemyAnimOffsets[skill.animId - 50][0];
                    dy = enemyAnimOffsets[skill.animId - 50][1];
                }
                if(skill.range == 1)
                {
                    // Area effects on the party side are drawn one tile left of party slot 3: ((12
                    // - 1) << 4) - 8 = 168, y 168.
                    effectX = (slotPositions[3][0] - 1 << 4) - 8 - cameraX + dx;
                    effectY = (slotPositions[3][1] << 4) + 8 - cameraY + dy;
                } else
                if(skill.range == 0)
                {
                    effectX = target.pixelX - cameraX + 16 + dx;
                    effectY = target.pixelY - cameraY + 16 + dy;
                    target.showEffectAt(effectX, effectY);
                    effect = skill.anim;
                } else
                if(skill.range == 2)
                {
                    for(int i = 0; i < targets.length; i++)
                    {
                        effectX = targets[i].pixelX - cameraX + 16 + 8 + dx;
                        effectY = targets[i].pixelY - cameraY + 16 + dy;
                        targets[i].showEffectAt(effectX, effectY);
                    }

                    effect = skill.anim;
                }
            }
        }
        Vector defeated = new Vector();
        while(true)
        {
            // damage is applied once, on the hit frame of the animation
            if(!applied && (animated && skill.anim.frameIndex == skill.hitFrame || !animated))
            {
                for(int i = 0; i < targets.length; i++)
                {
                    Actor victim = targets[i];
                    // A roll of 1..100 hits when it is below agility plus accuracy; 12 + 80 = 92
                    // hits on rolls 1..91.
                    int hitChance = activeRole.getAgility() + skill.accuracy;
                    int roll = Math.abs(Actor.random.nextInt()) % 100 + 1;
                    if(roll >= hitChance)
                    {
                        victim.showSkill(0, skill, false);
                    } else
                    if(skill.effectKind != 0)
                    {
                        // Status skills (effectKind not 0) land only on a target with no special
                        // state.
                        if(victim.specialState != 0)
                            victim.showSkill(0, skill, false);
                        else
                            victim.showSkill(0, skill, true);
                    } else
                    {
                        int power;
                        int defense;
                        // attackType 0 pits attack against defense; any other type pits fortune
                        // against luck. Special state 4 halves the attacker's power or the
                        // victim's defense.
                        if(activeRole.attackType == 0)
                        {
                            power = activeRole.getAttack() + skill.power;
                            defense = victim.getDefense();
                        } else
                        {
                            power = activeRole.getFortune() + skill.power;
                            defense = victim.getLuck();
                        }
                        if(activeRole.specialState == 4)
                            power >>= 1;
                        if(victim.specialState == 4)
                            defense >>= 1;
                        int damage;
                        // Adds noise of -4..4 and floors at 1: power 30 against defense 22 with
                        // noise 3 deals 11, and power 10 against defense 20 deals 1.
                        if((damage = power - defense + Actor.random.nextInt() % 5) <= 0)
                            damage = 1;
                        victim.hp -= damage;
                        victim.showSkill(damage, skill, true);
                    }
                    // Fallen enemies are queued for removal after the animation; each fall lowers
                    // the matching living count.
                    if(targets[i].hp <= 0)
                    {
                        targets[i].hp = 0;
                        if(targets[i].kind == 2)
                        {
                            defeated.addElement(targets[i]);
                            warRoleCount--;
                        } else
                        {
                            warPartyCount--;
                        }
                    }
                }

                applied = true;
            }
            Actor.updateAll();
            paint(graphics);
            if(animated && skill.anim.frameIndex < skill.anim.frameCount)
            {
                // Range-1 animations are drawn here at the fixed point; others are drawn by their
                // targets, so only the frame advances and effect is cleared on the last frame.
                if(skill.range == 1)
                {
                    skill.anim.draw(effectX, effectY, graphics);
                    skill.nextFrame();
                } else
                {
                    skill.nextFrame();
                    if(skill.anim.frameIndex == skill.anim.frameCount)
                        effect = null;
                }
            } else
            if(allReady(targets))
            {
                // Once the animation is over and every target has settled, the fallen enemies
                // leave the grid, the attacker returns home and the turn ends.
                for(int i = 0; i < defeated.size(); i++)
                    Actor.unregister((Actor)defeated.elementAt(i));

                defeated.removeAllElements();
                skill.anim = null;
                Actor.moveTo(activeRole, homeX, homeY);
                activeRole.syncPixel();
                activeRole = null;
                return;
            }
            screen.flushGraphics();
            sleep(10L);
        }
    }

    /**
     * Which options appear depends on state: multiplier level 0 offers 36 and 37, level 1 only 37,
     * and higher levels neither; 38 and 39 always appear; 41 appears until flag 88 is set.
     */
    private final void showPayMenu()
    {
        Vector options = new Vector();
        if(globalSettings[5] == 0)
        {
            options.addElement(new Byte((byte)36));
            options.addElement(new Byte((byte)37));
        } else
        if(globalSettings[5] == 1)
            options.addElement(new Byte((byte)37));
        options.addElement(new Byte((byte)38));
        options.addElement(new Byte((byte)39));
        if(globalFlags[88] == 0)
            options.addElement(new Byte((byte)41));
        byte ids[] = new byte[options.size()];
        for(int i = 0; i < ids.length; i++)
            ids[i] = ((Byte)options.elementAt(i)).byteValue();

        showCommandMenu(ids, "\u589e\u503c\u670d\u52a1");
    }

    /**
     * One frame of input and logic, followed by painting. A battle queued during the frame starts
     * after the paint, from the second startWar call.
     */
    public final void handleKey(int key)
    {
        if(inWar)
        {
            try
            {
                // Battle end is checked before any new turn starts.
                if(warPartyCount <= 0)
                {
                    loseBattle();
                    return;
                }
                if(warRoleCount <= 0)
                {
                    winBattle();
                    return;
                }
                Actor.regenerateAll();
                if(activeRole == null)
                {
                    Enumeration enumeration = Actor.actors.elements();
                    Actor ready = null;
                    while(enumeration.hasMoreElements())
                    {
                        Actor actor;
                        // The first actor in state 20 acts, unless it has special state 2.
                        if((actor = (Actor)enumeration.nextElement()).state == 20 && actor.specialState != 2)
                        {
                            ready = actor;
                            break;
                        }
                    }
                    activeRole = ready;
                    if(activeRole != null)
                    {
                        if(activeRole instanceof SavedCharacter)
                        {
                            showBattleMenu();
                        } else
                        {
                            // A monster hits a random living member with a random skill from the
                            // leading non-zero part of its list; skills {5, 9, 0} give two
                            // choices.
                            Random random = new Random();
                            byte targetIds[] = new byte[warPartyCount];
                            int count = 0;
                            for(int i = 0; i < memberCount; i++)
                                if(party[i].state != 60)
                                {
                                    targetIds[count] = (byte)party[i].id;
                                    count++;
                                }

                            int pick = Math.abs(random.nextInt() % targetIds.length);
                            byte skills[] = activeRole.skillIds;
                            int skillCount = 0;
                            for(int i = 0; i < skills.length && skills[i] != 0; i++)
                                skillCount++;

                            int skillPick = Math.abs(random.nextInt() % skillCount);
                            Skill skill = Skill.get(activeRole.skillIds[skillPick]);
                            System.out.println(new StringBuffer("attack role: ").append(Actor.findById(targetIds[pick]).name).toString());
                            executeSkill(Actor.findById(targetIds[pick]), skill);
                        }
                    }
                } else
                {
                    // activeRole still set means the last action was cancelled, so the menu
                    // reopens.
                    showBattleMenu();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                showMessage(e.getMessage(), (byte)0, (byte)-1, true, true, true);
            }
            Actor.updateAll();
        } else
        {
            // Exploration: key code 32 opens the party menu, 64 the pay menu; other keys move the
            // leader, or continue its scroll while it is in state 10.
            if(key == 32)
            {
                partyMenu = new PartyMenuScreen(this, screen, screenWidth, screenHeight);
                fadeOut(graphics);
                screen.pushWidget(partyMenu);
                partyMenu.update();
            } else
            if(key == 64)
            {
                showPayMenu();
            } else
            {
                Actor player = party[0];
                if(player.state == 10)
                    player.scroll();
                else
                    player.onKey(key);
            }
            Actor.updateAll();
            // Group 2 holds the step triggers, including the jumpers from loadJumpers.
            Trigger.run((byte)2);
        }
        paint(graphics);
        if(warPending)
            startWar(warId);
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(paintState == 0)
            if(inWar)
            {
                TileMap tiles = map;
                g.drawImage(tiles.bg, 0, 0, 20);
                // Actors are drawn row by row from Actor.grid, so lower rows overlap higher ones.
                for(int row = 0; row < tiles.tileH; row++)
                {
                    for(int col = 0; col < tiles.tileW; col++)
                    {
                        Actor actor;
                        if((actor = Actor.grid[row][col]) != null)
                            actor.paint(g);
                    }

                }

                g.setClip(0, 0, screenWidth, screenHeight);
                int panelY = map.pixelHeight;
                if(wfImage != null)
                {
                    Widget.drawFrame(0, panelY - 6, screenWidth, screenHeight - map.pixelHeight + 6, g);
                    g.drawImage(wfImage, 0, panelY, 36);
                }
                int spacing = 54;
                if(screenWidth > 208)
                    spacing = 64;
                for(int m = 0; m < memberCount; m++)
                {
                    // Three columns centred under the map; width 176 with spacing 54 puts members
                    // at x 7, 61 and 115.
                    int x = (screenWidth - spacing * 3) / 2 + m * spacing;
                    Actor member = party[m];
                    int y = panelY;
                    g.setColor(16711680);
                    int gap = 0;
                    // Vertical padding depends on the exact screen height, so a new resolution may
                    // need its own case.
                    if(screenHeight == 208)
                    {
                        gap = 2;
                        y += 2;
                    } else
                    if(screenHeight == 220)
                    {
                        gap = 4;
                        y += 4;
                    } else
                    if(screenHeight == 320)
                    {
                        gap = 6;
                        y += 16;
                    } else
                    if(screenHeight >= 240)
                    {
                        gap = 4;
                        y += 4;
                    }
                    int barHeight = 8;
                    if(grooveImage != null)
                        barHeight = grooveImage.getHeight();
                    // Gauge width is actionGauge * 40 / 3000, so the starting 1500 fills 20 of 40
                    // pixels.
                    drawBar(x, y, member.actionGauge * 40 * 10000 / 3000 / 10000, 3407769, 3381504, g);
                    if(warFaces != null)
                        g.drawImage(warFaces[member.id], x, y + barHeight, 36);
                    int hpY = y + (barHeight + gap);
                    drawNumber(new StringBuffer(String.valueOf(member.hp)).append("/").append(member.shownMaxHp).toString(), x, hpY, 0, 11);
                    hpY += 7;
                    // Hp bar is 40 * hp / shownMaxHp, so 30 of 60 fills 20 pixels.
                    drawBar(x, hpY, 40 * member.hp * 10000 / member.shownMaxHp / 10000, 16773977, 14294276, g);
                    int mpY = hpY + (barHeight + gap);
                    drawNumber(new StringBuffer(String.valueOf(member.mp)).append("/").append(member.shownMaxMp).toString(), x, mpY, 0, 11);
                    mpY += 7;
                    drawBar(x, mpY, 40 * member.mp * 10000 / member.shownMaxMp / 10000, 9690111, 170, g);
                    // The active member's portrait shows beside the battle menu only while that
                    // menu is open.
                    if(activeRole == party[m] && battleMenuOpen && systemFaces != null && systemFaces[activeRole.id] != null)
                    {
                        int faceWidth = systemFaces[0].getWidth();
                        int faceHeight = systemFaces[0].getHeight();
                        int faceX = dialogX - faceWidth - Widget.frameWidth();
                        int faceY = dialogY;
                        Widget.drawFrame(faceX, faceY, faceWidth + Widget.frameWidth(), faceHeight + Widget.frameHeight(), g);
                        g.drawImage(systemFaces[activeRole.id], faceX + (Widget.frameWidth() >> 1), faceY + (Widget.frameHeight() >> 1), 20);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

            } else
            {
                map.paint(g);
                g.drawImage(clickIcon, screenWidth, screenHeight, 40);
            }
        // Messages are drawn in either mode and stay until chatPanel.update returns false.
        if(messageShowing)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            chatPanel.paint(g);
            messageShowing = chatPanel.update();
        }
    }

    /**
     * fill is 0..40 pixels. With a groove image the bar sits 7 right and 2 down under the groove;
     * otherwise a white 40 by 5 outline is drawn.
     */
    private void drawBar(int x, int y, int fill, int color, int shade, Graphics g)
    {
        if(grooveImage != null)
        {
            GameScreen.fillBar(color, shade, x + 7, y + 2, fill, 5, 0, 0, true, g);
            g.drawImage(grooveImage, x, y, 20);
            return;
        } else
        {
            GameScreen.fillBar(color, shade, x, y, fill, 5, 0, 0, true, g);
            g.setColor(16777215);
            g.drawRect(x, y, 40, 5);
            return;
        }
    }

    final void drawLoading(int tip, int progress, int total)
    {
        if(tip != tipIndex && System.currentTimeMillis() - tipTime >= 5000L)
        {
            Vector lines = new Vector();
            GameScreen.wrapText(lines, (new String[] {
                "\u4eba\u7269\u5347\u7ea7\u7684\u540c\u65f6\u6709\u53ef\u80fd\u4f1a\u5b66\u5230\u65b0\u6280\u80fd", "\u8c46\u82bd\u6cb3\u6709\u4e13\u95e8\u5356\u4efb\u52a1\u7269\u54c1\u7684\u5546\u4eba", "\u7269\u54c1\u662f\u6253\u4e94\u6298\u5356\u7ed9\u5546\u5e97\u7684"
            })[tip], screenWidth - 4);
            helpLines = new String[lines.size()];
            for(int i = 0; i < helpLines.length; i++)
                helpLines[i] = (String)lines.elementAt(i);

            tipIndex = (byte)tip;
            tipTime = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barY = screenHeight - GameScreen.fontHeight;
        int barWidth = screenWidth - 8;
        graphics.setColor(16777215);
        int textY = barY - 4;
        // Tip lines are drawn bottom-up, ending just above the bar.
        for(int i = helpLines.length - 1; i >= 0; i--)
        {
            graphics.drawString(helpLines[i], 4, textY, 36);
            textY -= GameScreen.fontHeight + 1;
        }

        if(total != 0)
        {
            graphics.setColor(298556);
            graphics.fillRect(4, barY, barWidth, 6);
            // Bar fill is progress * barWidth / total; a 176-pixel screen gives barWidth 168, so 1
            // of 4 fills 42. Total 0 draws no bar and does not flush.
            int filled = (progress * barWidth) / total;
            graphics.setColor(13955732);
            graphics.fillRect(5, barY + 1, filled - 2, 4);
            screen.flushGraphics();
        }
    }

    /**
     * Loads "/num0.png" the first time and after unloadScene; one glyph is a quarter-eleventh
     * of... one eleventh of the image width.
     */
    final int drawNumber(String text, int x, int y, int color, int anchor)
    {
        if(numberFont == null || numberFontId != 0)
        {
            int glyphs = 11;
            int fontId = 0;
            numberFont = GameScreen.loadImage(new StringBuffer("/num").append(fontId).append(".png").toString());
            digitWidth = numberFont.getWidth() / glyphs;
            digitHeight = numberFont.getHeight();
            numberFontId = fontId;
        }
        return drawDigits(text, numberFont, x, y, digitWidth, digitHeight);
    }

    /**
     * The strip holds digits 0..9, glyph 10 for '/' and '+', and glyph 11 for '-'. Each character
     * is clipped to one cell and the strip is shifted left by its offset. Other characters reuse
     * the previous offset. Returns x after the last glyph, so "12/30" at width 5 ends 25 pixels
     * right.
     */
    final int drawDigits(String text, Image image, int x, int y, int width, int height)
    {
        int length = text.length();
        int offset = 0;
        for(int i = 0; i < length; i++)
        {
            char ch;
            if((ch = text.charAt(i)) >= '0' && ch <= '9')
                offset = (ch - 48) * width;
            else
            if(ch == '/' || ch == '+')
                offset = width * 10;
            else
            if(ch == '-')
                offset = width * 11;
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - offset, y, 20);
            x += width;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        return x;
    }

    /**
     * Closing mosaic: each frame repaints the scene and grows black squares from the centre of
     * every cell until the cells are covered, at about 20 ms per frame, then leaves the screen
     * black.
     */
    private void fadeOut(Graphics g)
    {
        while(introPhase < 3)
        {
            long start = System.currentTimeMillis();
            Actor.updateAll();
            paint(g);
            switch(introPhase)
            {
            case 0:
                animTick = 0;
                introPhase = 1;
                break;

            case 1:
                if(drawMosaic(g, screenWidth, screenHeight, 9, 6, 0, 20, true))
                {
                    introPhase = 3;
                    animTick = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;

            case 2:
                introPhase = 3;
                break;

            default:
                break;
            }
            animTick++;
            screen.flushGraphics();
            long elapsed;
            if((elapsed = System.currentTimeMillis() - start) < 20L)
                sleep(20L - elapsed);
        }
        animTick = 0;
        introPhase = 0;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Opening mosaic: paints once, blanks the screen, then shrinks black squares to reveal the
     * scene. With showName outside battle, a banner with map.name drops from above the screen.
     */
    private void fadeIn(Graphics g, boolean showName)
    {
        int bannerHeight = 0;
        int speed = 0;
        long start = 0L;
        if(!inWar && showName)
        {
            bannerHeight = (Widget.frameHeight() << 1) + GameScreen.fontHeight + 2;
            speed = 10;
            start = System.currentTimeMillis();
        }
        int bannerY = -bannerHeight;
        // In banner mode the loop also runs until the banner has travelled to 48 and at least one
        // second has passed.
        while(introPhase < 3 || showName && (bannerY < 48 || System.currentTimeMillis() - start < 1000L))
        {
            long frameStart = System.currentTimeMillis();
            switch(introPhase)
            {
            case 0:
                animTick = 0;
                introPhase = 1;
                break;

            case 1:
                Actor.updateAll();
                paint(g);
                introPhase = 2;
                animTick = 0;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;

            case 2:
                Actor.updateAll();
                paint(g);
                if(drawMosaic(g, screenWidth, screenHeight, 9, 6, 0, 20, false))
                    introPhase = 3;
                break;

            default:
                break;
            }
            if(!inWar && showName)
            {
                int y = bannerY;
                if(bannerY > 0)
                    y = 0;
                int bannerWidth;
                // Banner width is text plus frames, at least 80.
                if((bannerWidth = GameScreen.textWidth(map.name) + (Widget.frameWidth() << 1)) < 80)
                    bannerWidth = 80;
                Widget.drawFrame(1, y, bannerWidth, bannerHeight, g);
                g.setColor(0);
                GameScreen.drawText(map.name, 1 + (bannerWidth >> 1), y + 1 + Widget.frameHeight(), 16777215, 0, 17, g);
                bannerY += speed;
                // Speed falls 10, 8, 6, 4, 2 and then stays at 2.
                if(speed > 3)
                    speed -= 2;
                animTick++;
                screen.flushGraphics();
                long elapsed;
                if(bannerY == 0 && (elapsed = System.currentTimeMillis() - frameStart) < 20L)
                    sleep(20L - elapsed);
                continue;
            }
            animTick++;
            screen.flushGraphics();
            long elapsed;
            if((elapsed = System.currentTimeMillis() - frameStart) < 20L)
                sleep(20L - elapsed);
        }

        animTick = 0;
        introPhase = 0;
    }

    /**
     * The grid is fixed at 9 rows of 6 cells; each tick moves edges by a fortieth of a cell, at
     * least 1 pixel. On 176 by 208 the cells are 29 by 23, so closing ends at tick 14 and opening
     * at tick 15.
     */
    private static boolean drawMosaic(Graphics g, int width, int height, int rows, int cols, int unused, int delay, boolean closing)
    {
        g.setColor(0);
        int cellWidth = width / 6;
        int cellHeight = height / 9;
        int stepX = cellWidth / 40;
        int stepY = cellHeight / 40;
        if(stepX <= 0)
            stepX = 1;
        if(stepY <= 0)
            stepY = 1;
        int x;
        int y;
        int w;
        int h;
        if(closing)
        {
            x = cellWidth / 2 - animTick * stepX;
            y = cellHeight / 2 - animTick * stepY;
            w = 2 * animTick * stepX;
            h = 2 * animTick * stepY;
            if(x <= 0 && y <= 0)
                return true;
        } else
        {
            x = animTick * stepX;
            y = animTick * stepY;
            w = cellWidth - 2 * animTick * stepX;
            h = cellHeight - 2 * animTick * stepY;
            if(w <= 0 && h <= 0)
                return true;
        }
        for(int row = 0; row < 9; row++)
        {
            for(int col = 0; col < 6; col++)
                g.fillRect(x + col * cellWidth, y + row * cellHeight, w, h);

        }

        return false;
    }

    /**
     * Counts only while stepFinished is set and the leader is idle on that tile.
     */
    final boolean isPlayerAt(byte x, byte y)
    {
        if(stepFinished && party[0].state == 0 && party[0].tileX == x && party[0].tileY == y)
            return true;
        else
            return false;
    }

    /**
     * True when the leader's current target is that NPC.
     */
    final boolean isTalkingTo(byte id)
    {
        CharacterUnit npc;
        if((npc = (CharacterUnit)Actor.findById(id)) != null)
        {
            if(party[0].target == npc)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * True when the dialog returns 0.
     */
    final boolean confirm(String text)
    {
        if(showMessage(text, (byte)0, (byte)1, false, false, true) == 0)
            return true;
        else
            return false;
    }

    final boolean flagEquals(byte flag, byte value)
    {
        if(globalFlags[flag] == value)
            return true;
        else
            return false;
    }

    /**
     * Matches role ids, not party indexes.
     */
    final boolean hasMember(byte id)
    {
        for(int i = 0; i < memberCount; i++)
            if(memberSlots[i] == id)
                return true;

        return false;
    }

    /**
     * A positive limit is an absolute hp; zero or negative is minus a percentage of maxHpBase, so
     * -25 with base 200 means hp of 50 or less. An actor that is absent counts as below.
     */
    static boolean isHpBelow(byte id, byte limit)
    {
        Actor actor;
        if((actor = Actor.findById(id)) == null)
            return true;
        if(limit > 0)
        {
            if(actor.hp <= limit)
                return true;
            else
                return false;
        }
        byte percent;
        int threshold = (percent = (byte)(-limit)) * actor.maxHpBase * 10000 / 100 / 10000;
        if(actor.hp <= threshold)
            return true;
        else
            return false;
    }

    static boolean isFacing(byte id, byte facing)
    {
        if(Actor.findById(id).direction == facing)
            return true;
        else
            return false;
    }

    final boolean flagLess(byte flag, byte value)
    {
        if(globalFlags[flag] < value)
            return true;
        else
            return false;
    }

    final boolean flagGreater(byte flag, byte value)
    {
        if(globalFlags[flag] > value)
            return true;
        else
            return false;
    }

    /**
     * Acts only when (x, y) is the tile in front of the leader and inside the map. A record of
     * kind 1 or 2 for that tile blocks a second payout; otherwise a record of the given kind is
     * added, the reward is paid (item 0 is money) and kind 1 swaps the tile. Returns false on
     * every path.
     */
    final boolean openChest(byte x, byte y, byte kind, byte itemId, short amount)
    {
        int frontX = party[0].tileX;
        int frontY = party[0].tileY;
        int facing;
        if((facing = party[0].direction) == 3)
        {
            if(--frontY < 0)
                return false;
        } else
        if(facing == 2)
        {
            frontY++;
            if(frontY >= map.tileH)
                return false;
        } else
        if(facing == 1)
        {
            if(--frontX < 0)
                return false;
        } else
        if(facing == 0)
        {
            frontX++;
            if(frontX >= map.tileW)
                return false;
        }
        if(x == frontX && y == frontY)
        {
            // Packs the tile as in rewardItems, with the kind added in the low byte.
            int key = currentMap << 24 | ByteUtil.toByte(x) << 16 | ByteUtil.toByte(y) << 8;
            if(rewardItems != null)
            {
                int openedKey = key | 1;
                int takenKey = key | 2;
                for(int i = 0; i < rewardItems.length; i++)
                    if(rewardItems[i] == openedKey || rewardItems[i] == takenKey)
                        return false;

                int grown[] = new int[rewardItems.length + 1];
                System.arraycopy(rewardItems, 0, grown, 0, rewardItems.length);
                grown[grown.length - 1] = key | kind;
                rewardItems = grown;
            } else
            {
                rewardItems = new int[1];
                rewardItems[0] = key | kind;
            }
            String prefix = "\u4f60\u83b7\u5f97";
            String currency = "\u6b27\u5143";
            String text;
            if(itemId == 0)
            {
                itemCounts[0] += amount;
                text = new StringBuffer(String.valueOf(prefix)).append(amount).append(currency).toString();
            } else
            {
                Item item = Item.get(itemId);
                addItem(itemId, amount);
                text = new StringBuffer(String.valueOf(prefix)).append(item.name).append(amount).append("\u4e2a").toString();
            }
            if(kind == 1)
                map.setTile(x, y, map.lastTileIndex);
            showMessage(text, (byte)0, (byte)-1, false, false, true);
        }
        return false;
    }

    /**
     * The leader must be idle with the NPC inside the 3-by-3 block around them. With remember set,
     * a kind-0x11 record for the NPC's home tile goes into npcRecord. Otherwise the id joins
     * removedNpcIds, which holds 10 and lasts until another map loads.
     */
    final boolean removeNpc(byte id, byte remember)
    {
        Actor npc;
        if((npc = Actor.findById(id)) != null)
        {
            Actor player = party[0];
            if(party[0].state == 0 && npc.tileX >= player.tileX - 1 && npc.tileX <= player.tileX + 1 && npc.tileY >= player.tileY - 1 && npc.tileY <= player.tileY + 1)
            {
                npcRecord = 0;
                if(remember != 0)
                {
                    npcRecord = currentMap << 24;
                    npcRecord |= ByteUtil.toByte(npc.homeX) << 16;
                    npcRecord |= ByteUtil.toByte(npc.homeY) << 8;
                    npcRecord |= 0x11;
                } else
                {
                    removedNpcIds[removedNpcCount++] = id;
                }
                // Disabled rather than unregistered, so the NPC stays registered but inactive.
                npc.enabled = false;
                npc.state = 0;
                return true;
            }
        }
        return false;
    }

    final boolean hasItemCount(byte id, byte count)
    {
        if(itemCounts[id] >= count)
            return true;
        else
            return false;
    }

    /**
     * Records the NPC's home tile as kind 0x11 when the leader is talking to it.
     */
    final boolean markTalked(byte id)
    {
        Actor npc;
        if((npc = (CharacterUnit)Actor.findById(id)) != null && party[0].target == npc)
        {
            npcRecord = currentMap << 24;
            npcRecord |= ByteUtil.toByte(npc.homeX) << 16;
            npcRecord |= ByteUtil.toByte(npc.homeY) << 8;
            npcRecord |= 0x11;
            return true;
        } else
        {
            return false;
        }
    }

    final boolean hasAtLeast(byte id, byte count)
    {
        if(itemCounts[id] >= count)
            return true;
        else
            return false;
    }

    /**
     * member indexes equipSlots by role id, three bytes each.
     */
    final boolean isEquipped(byte member, byte id)
    {
        if(equipSlots[member * 3] != id && equipSlots[member * 3 + 1] != id && equipSlots[member * 3 + 2] != id)
            return false;
        else
            return true;
    }

    final boolean hasMemberCount(byte count)
    {
        if(memberCount >= count)
            return true;
        else
            return false;
    }

    /**
     * Messages needed: base 3, or 4 at price 2, divided by price, so 3 at price 1 and 2 at price
     * 2; kinds 100 and 101 use 2 / price. Notifier keeps progress under key 17, so an interrupted
     * payment resumes with the remainder. Returns true once all are sent, which includes nothing
     * left to send.
     */
    public final boolean pay(String item, byte kind)
    {
        int base = 3;
        if(smsPrice == 2)
            base = 4;
        int messages = base / smsPrice;
        String prompt;
        if(kind == 100)
        {
            messages = 2 / smsPrice;
            prompt = new StringBuffer(String.valueOf(item)).append("\u9700\u53d1\u9001").append(messages).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)").append(smsSuffix).toString();
        } else
        if(kind == 101)
        {
            messages = 2 / smsPrice;
            prompt = new StringBuffer(String.valueOf(item)).append("\u9700\u53d1\u9001").append(messages).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)").append(smsSuffix).toString();
        } else
        {
            prompt = new StringBuffer(String.valueOf(item)).append("\u9700\u53d1\u9001").append(messages).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u4ee5\u540e\u4e3b\u7ebf\u5267\u60c5\u4e0d\u4f1a\u6536\u53d6\u4efb\u4f55\u8d39\u7528\uff01").append(smsSuffix).toString();
        }
        int remaining = Notifier.getRemaining(17, messages);
        int alreadySent = messages - remaining;
        int needed = remaining;
        if(showDialog(6, prompt, (byte)0, (byte)1, false) == 0)
        {
            int sent = 0;
            while(sent < needed)
            {
                // send returns 0 on success; progress is stored after each send and reset to 0
                // after the last.
                if(new ServerInfoLoader((GameMIDlet)screen.getMidlet()).send((byte)17, (byte)1) == 0)
                {
                    if(++sent == needed)
                    {
                        Notifier.setProgress(17, 0);
                        continue;
                    }
                    Notifier.setProgress(17, alreadySent + sent);
                    if(showMessage(new StringBuffer("\u8fd8\u9700\u53d1\u9001").append(needed - sent).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(), (byte)0, (byte)1, true, true, false) != 0)
                        return false;
                    continue;
                }
                // A failed send asks to retry; declining returns false.
                if(showMessage("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte)0, (byte)1, true, true, false) != 0)
                    return false;
            }
            return true;
        } else
        {
            return false;
        }
    }

    static boolean hasSkill(byte id, byte skillId)
    {
        Actor actor;
        if((actor = Actor.findById(id)) == null)
            return false;
        byte skills[];
        int length = (skills = actor.skillIds).length;
        for(int i = 0; i < length; i++)
            if(skills[i] == skillId)
                return true;

        return false;
    }

    /**
     * Always true, so it can serve as a trigger condition that also sets the flag.
     */
    final boolean setFlagResult(byte flag, byte value)
    {
        globalFlags[flag] = value;
        return true;
    }

    final void tip(String text)
    {
        showTip(text);
    }

    /**
     * The leader is placed at the target tile before loadMap, which centres on it. closePartyMenu
     * then clears all widgets.
     */
    final void changeMap(byte mapId, int x, int y, byte facing)
    {
        direction = facing;
        screen.resetKeys();
        fadeOut(graphics);
        unloadScene();
        System.gc();
        sleep(250L);
        party[0].tileX = x;
        party[0].tileY = y;
        party[0].setDirection(direction);
        loadMap(mapId, false);
        closePartyMenu();
    }

    /**
     * Sprite id -1 gives a hidden NPC (type -2) that neither blocks movement nor answers the act key.
     */
    static void addNpc(String name, int id, byte spriteId, byte x, byte y, byte facing, boolean wander, byte faceIcon)
    {
        CharacterUnit npc;
        (npc = new CharacterUnit(name, id, spriteId, x, y, facing, wander, true)).face = faceIcon;
        if(spriteId == -1)
            { npc.type = -2; npc.enabled = false; }
        Actor.register(npc);
        System.out.println(new StringBuffer("addNpc: ").append(npc.name).append(" faceicon:").append(faceIcon).toString());
        System.gc();
    }

    /**
     * Skipped when a kind-17 record exists for this tile on the current map, or when the id was
     * removed on this map.
     */
    final void addMapNpc(String name, int id, byte spriteId, byte x, byte y, byte facing, boolean wander, byte faceIcon)
    {
        if(rewardItems != null && rewardItems.length > 0)
        {
            for(int i = 0; i < rewardItems.length; i++)
                if(rewardItems[i] >>> 24 == currentMap && (rewardItems[i] & 0xff) == 17)
                {
                    int recordX = ByteUtil.toUnsigned(rewardItems[i] >> 16 & 0xff);
                    int recordY = ByteUtil.toUnsigned(rewardItems[i] >> 8 & 0xff);
                    if(recordX == x && recordY == y)
                    {
                        System.out.println("return");
                        return;
                    }
                }

        }
        for(int i = 0; i < removedNpcCount; i++)
            if(id == removedNpcIds[i])
                return;

        CharacterUnit npc;
        (npc = new CharacterUnit(name, id, spriteId, x, y, facing, wander, true)).face = faceIcon;
        Actor.register(npc);
        System.gc();
    }

    /**
     * Blocks until key code 16 arrives and panel.update returns true. The face is drawn when the
     * panel is not busy, with the name on the left for side 0 and on the right otherwise. An
     * unknown speaker only waits 200 ms.
     */
    final void showDialogue(int id, String text, byte side)
    {
        Actor speaker;
        if((speaker = Actor.findById(id)) != null)
        {
            ScrollingTextPanel panel;
            (panel = new ScrollingTextPanel(screen)).setListener(this);
            panel.setText(text, 2);
            panel.setPosition(0, screenHeight - panel.getHeight());
            Image face = null;
            if(speaker.face != -1)
                face = speaker.loadFace();
            screen.pushWidget(panel);
            for(boolean running = true; running;)
            {
                Actor.updateAll();
                paint(graphics);
                int key;
                if((key = screen.getKey()) == 16 && panel.update())
                {
                    screen.popWidget();
                    running = false;
                } else
                {
                    if(face != null && !panel.isBusy())
                        graphics.drawImage(face, side == 0 ? 0 : screenWidth - face.getWidth(), panel.getY(), 36);
                    if(side == 0)
                        GameScreen.drawText(speaker.name, 4, panel.getY(), 16777215, 0, 36, graphics);
                    else
                        GameScreen.drawText(speaker.name, screenWidth - 4, panel.getY(), 16777215, 0, 40, graphics);
                    panel.handleKey(key);
                }
                screen.flushGraphics();
                sleep(20L);
            }

        }
        sleep(200L);
        closePartyMenu();
    }

    /**
     * Returns the talked-to NPC to its normal state and clears all widgets.
     */
    final void endTalk()
    {
        if(party[0].target != null)
        {
            ((CharacterUnit)party[0].target).resetState();
            party[0].target = null;
        }
        closePartyMenu();
    }

    final void addShopItem(byte id)
    {
        if(shopItemIds == null)
            shopItemIds = new Vector();
        shopItemIds.addElement(new Byte(id));
    }

    /**
     * addShopItem must have run first. Lists offered items and every owned item, with empty arrays
     * passed as null. The id list is dropped so the next shop starts empty.
     */
    final void openShop()
    {
        Item offered[] = new Item[shopItemIds.size()];
        for(int i = 0; i < shopItemIds.size(); i++)
            offered[i] = Item.get(((Byte)shopItemIds.elementAt(i)).byteValue());

        Vector owned;
        Item ownedItems[] = new Item[(owned = collectItems(null, (byte)-1)).size()];
        owned.copyInto(ownedItems);
        if(offered.length == 0)
            offered = null;
        if(ownedItems.length == 0)
            ownedItems = null;
        shopPanel = new ShopPanel(this, screen);
        shopPanel.setItems(offered, ownedItems);
        shopPanel.setSoftKeys((byte)0, (byte)1);
        shopPanel.setListener(this);
        screen.pushWidget(shopPanel);
        shopItemIds.removeAllElements();
        shopItemIds = null;
    }

    final void setFlag(byte flag, byte value)
    {
        globalFlags[flag] = value;
    }

    /**
     * A role comes from storedRoles if it left earlier this session, from level-1 data when the
     * slot has no record, or from its saved record otherwise. It is appended at memberCount. The
     * default names cover role ids 0..3.
     */
    final void joinParty(byte roleId)
    {
        try
        {
            DataInputStream stream = openSlotStream(roleId);
            if(storedRoles != null && storedRoles.containsKey(new Byte(roleId)))
            {
                System.out.println("get role from tmpRole!");
                party[memberCount] = (SavedCharacter)storedRoles.remove(new Byte(roleId));
            } else
            if(stream == null)
            {
                System.out.println("get role from role.s!");
                String names[] = {
                    "\u5965\u5170\u5fb7", "\u6770\u897f\u5361", "\u83b1\u7279", "\u9ea6\u65af"
                };
                party[memberCount] = new SavedCharacter(roleId, names[roleId], roleId, loadRoleData(roleId, 1), false);
            } else
            {
                System.out.println("get role from rms!");
                party[memberCount] = new SavedCharacter(stream, false);
            }
            party[memberCount].face = party[memberCount].face;
            memberSlots[memberCount] = roleId;
            memberCount++;
            String joined = "\u52a0\u5165\u4e86\u961f\u4f0d";
            fadeOut(graphics);
            sleep(500L);
            fadeIn(graphics, false);
            showMessage(new StringBuffer(String.valueOf(party[memberCount - 1].name)).append(joined).toString(), (byte)0, (byte)-1, true, true, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Heals party[activeRoleIndex] and floats the change above the leader for 16 frames, rising
     * one pixel each. Widgets are cleared meanwhile and the party menu is pushed back afterwards.
     */
    final void showHpChange(int amount)
    {
        Actor member = party[activeRoleIndex];
        screen.clearWidgets();
        int healed = member.heal(amount);
        Actor leader = party[0];
        int tick = 0;
        for(boolean running = true; running;)
        {
            Actor.updateAll();
            paint(graphics);
            if(tick >= 16)
            {
                running = false;
            } else
            {
                int x = leader.pixelX + 8 - cameraX;
                int y = leader.pixelY + 8 - cameraY;
                tick++;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                String text = healed > 0 ? new StringBuffer("+").append(healed).toString() : new StringBuffer().append(healed).toString();
                GameScreen.drawText(text, x, y - tick, 16777215, 16711680, 33, graphics);
            }
            screen.flushGraphics();
            sleep(20L);
        }

        if(partyMenu != null)
        {
            screen.pushWidget(partyMenu);
            partyMenu.update();
            partyMenu.activate();
        }
    }

    /**
     * The mp counterpart of showHpChange, always shown with a plus sign.
     */
    final void showMpChange(int amount)
    {
        Actor member = party[activeRoleIndex];
        screen.clearWidgets();
        int restored = member.restoreMp(amount);
        Actor leader = party[0];
        int tick = 0;
        for(boolean running = true; running;)
        {
            Actor.updateAll();
            paint(graphics);
            if(tick >= 16)
            {
                running = false;
            } else
            {
                int x = leader.pixelX + 8 - cameraX;
                int y = leader.pixelY + 8 - cameraY;
                tick++;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GameScreen.drawText(new StringBuffer("+").append(restored).toString(), x, y - tick, 16777215, 52224, 33, graphics);
            }
            screen.flushGraphics();
            sleep(20L);
        }

        if(partyMenu != null)
        {
            screen.pushWidget(partyMenu);
            partyMenu.update();
            partyMenu.activate();
        }
    }

    /**
     * Shows one random quote line by line, one character per 80 ms, each line centred 24 pixels
     * apart, while black lines cover the screen 10 pixels per frame. Key code 32 or 16 first
     * reveals all text, then exits once the last line is reached. Ends by setting pending action 7
     * for PayDispatch.
     */
    public final void loseBattle()
    {
        battleLost = true;
        Actor.lockPose = false;
        paintAndSleep(1000L);
        playBgmFile("/lose.mid", (byte)1);
        showMessage("\u6218\u6597\u5931\u8d25", (byte)0, (byte)-1, true, true, true);
        paint(graphics);
        String quotes[] = {
            "\u8511\u89c6\u6bd4\u6740\u622e\u66f4\u80fd\u523a\u75db\u654c\u4eba\u7684\u5fc3\u3002\n\u2014\u2014\u7ef4\u514b\u63d0\u4e4c\u65af \u53e4\u7f57\u9a6c\u519b\u4e8b\u7406\u8bba\u5bb6\u548c\u8457\u4f5c\u5bb6", "\u61e6\u592b\u7684\u6bcd\u4eb2\u4e0d\u4f1a\u54ed\u6ce3\n\u2014\u2014\u62c9\u4e01\u8c1a\u8bed",
            "\u6211\u4e0d\u66fe\u5b66\u4f1a\u6f14\u594f\u7f8e\u5999\u7684\u97f3\u4e50\uff0c\u4f46\u6211\u77e5\u9053\u5982\u4f55\u8ba9\u4e00\u4e2a\u9ed8\u9ed8\u65e0\u95fb\u7684\u5c0f\u57ce\u53d8\u5f97\u5149\u8363\u4e0e\u4f1f\u5927\u3002\n\u2014\u2014\u5730\u7c73\u65af\u6258\u514b\u5229 \u96c5\u5178\u6d77\u519b\u4e4b\u7236", "\u5982\u679c\u6ce2\u65af\u4eba\u7684\u7bad\u96e8\u771f\u80fd\u906e\u5929\u853d\u65e5\uff0c\u90a3\u6211\u4eec\u6b63\u597d\u5728\u836b\u51c9\u4e0b\u4f5c\u6218\u3002\n\u2014\u2014\u65af\u5df4\u8fbe\u738b\u8fea\u5965\u5c3c\u65af \u5728\u6e29\u6cc9\u5173\u6218\u5f79\u65f6\u5bf9\u6ce2\u65af\u519b\u961f\u7684\u4e0d\u5c51\u7b54\u590d", "\u72ee\u5b50\u7387\u9886\u7684\u7f8a\u7fa4\u6218\u6597\u529b\u8fdc\u80dc\u7531\u7ef5\u7f8a\u7387\u9886\u7684\u72ee\u5b50\n\u2014\u2014\u4e9a\u5386\u5c71\u5927\u5927\u5e1d"
        };
        Random random = new Random();
        int pick = Math.abs(random.nextInt() % quotes.length);
        Vector wrapped;
        GameScreen.wrapText(wrapped = new Vector(), quotes[pick], screenWidth - 8);
        String lines[] = new String[wrapped.size()];
        wrapped.copyInto(lines);
        screen.setSoftKeys((byte)0, (byte)-1);
        int line = 0;
        int chars = 0;
        // Vertical start is (height - (4 * fontHeight + 24 * (lines - 1))) / 2 plus the font
        // offset.
        int top = (screenHeight - ((GameScreen.fontHeight << 2) + 24 * (lines.length - 1)) >> 1) + GameScreen.fontOffset;
        screen.resetKeys();
        int curtain = 0;
        int lastLine = lines.length - 1;
        while(true)
        {
            int y = top;
            graphics.setColor(0);
            for(int row = 0; row < curtain; row += 2)
                graphics.drawLine(0, row, screenWidth, row);

            if(curtain <= screenHeight + 10)
                curtain += 10;
            graphics.setColor(16777215);
            for(int i = 0; i <= line; i++)
            {
                if(i == line)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, GameScreen.fontHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(lines[i].substring(0, chars), screenWidth - GameScreen.font.stringWidth(lines[i]) >> 1, y, 20);
                } else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, GameScreen.fontHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(lines[i], screenWidth - GameScreen.font.stringWidth(lines[i]) >> 1, y, 20);
                }
                y += 24;
            }

            int key;
            if((key = screen.getKey()) != 32 && key != 16)
            {
                if(line < lastLine)
                {
                    chars++;
                    if(chars >= lines[line].length())
                    {
                        line++;
                        chars = 0;
                    }
                } else
                if(chars < lines[line].length())
                    chars++;
                screen.flushGraphics();
                sleep(80L);
                continue;
            }
            if(line >= lastLine)
                break;
            line = lastLine;
            chars = lines[line].length();
            screen.resetKeys();
        }
        screen.clearWidgets();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, curtain);
        PayDispatch.setPendingAction(7);
    }

    /**
     * Clears the loss, runs the victory flow and adds five of item 38.
     */
    public static final void paidRevive()
    {
        instance.battleLost = false;
        instance.showMessage("\u4ed8\u8d39\u6210\u529f\uff0c\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff0c\u5e76\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01", (byte)0, (byte)1, true, true, false);
        instance.winBattle();
        instance.addItem(38, 5);
    }

    public static final void gameOverPrompt()
    {
        instance.showMessage("\u89d2\u8272\u5df2\u6b7b\uff0c\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, false);
        instance.midlet.showPage((byte)1);
    }

    /**
     * Fallen members get a tenth of base max hp back; others play the special pose (state 70), and
     * the loop waits until none remain in it. Exp, drops and level-ups follow, then the map
     * returns. Without flag 77, a member at level 14 or higher triggers the paid level-cap offer.
     */
    final void winBattle()
    {
        playBgmFile("/victory.mid", (byte)1);
        for(int i = 0; i < memberCount; i++)
            if(party[i].state != 60)
            {
                party[i].playSpecial();
            } else
            {
                party[i].hp += party[i].maxHpBase / 10;
                party[i].state = 0;
            }

        while(true)
        {
            boolean celebrating = false;
            for(int i = 0; i < memberCount; i++)
                if(party[i].state == 70)
                {
                    celebrating = true;
                    break;
                }

            if(!celebrating)
            {
                showMessage("\u6218\u6597\u80dc\u5229", (byte)0, (byte)-1, true, true, true);
                // Each member gets warMonsterExp * (multiplier level + 1) / memberCount; 90 exp at
                // level 1 with 3 members gives 60 each.
                int exp = warMonsterExp * (globalSettings[5] + 1) / memberCount;
                String text = new StringBuffer("\u6240\u6709\u89d2\u8272\u83b7\u5f97\u7ecf\u9a8c#r").append(exp).append("#\u70b9").toString();
                String drops;
                if((drops = rollDrops()) != null)
                    text = new StringBuffer(String.valueOf(text)).append("\n").append(drops).toString();
                showDialog(5, text, (byte)0, (byte)-1, true);
                for(int i = 0; i < memberCount; i++)
                {
                    party[i].exp += exp;
                    if(levelUpRole(party[i], true))
                    {
                        String levelText = new StringBuffer(String.valueOf(party[i].name)).append("\u7684\u7b49\u7ea7\u5347\u5230\u4e86#r").append(party[i].level).append("\u7ea7#").toString();
                        if(learnMessage != null)
                        {
                            levelText = new StringBuffer(String.valueOf(levelText)).append("\n").append(learnMessage).toString();
                            learnMessage = null;
                        }
                        showMessage(levelText, (byte)0, (byte)-1, true, true, true);
                    }
                }

                // Skills are reset before returnToMap, which also clears warMonsterExp.
                Skill.reset();
                returnToMap();
                if(globalFlags[77] == 0 && (party[0].level >= 14 || party[1] != null && party[1].level >= 14 || party[2] != null && party[2].level >= 14 || party[3] != null && party[3].level >= 14))
                {
                    int messages = 2 / smsPrice;
                    int remaining = Notifier.getRemaining(14, messages);
                    int alreadySent = messages - remaining;
                    int needed = remaining;
                    if(showDialog(5, new StringBuffer("\u4eba\u7269\u5230\u4e8615\u7ea7\u540e\u4e0d\u80fd\u518d\u5347\u7ea7\uff0c\u53d1\u9001").append(needed).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\u4eba\u7269\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff0c\u5c3d\u60c5\u4eab\u53d7\u5347\u7ea7\u5feb\u611f\u53bb\u5427\uff01").append(smsSuffix).toString(), (byte)0, (byte)1, true) == 0)
                    {
                        int sent = 0;
                        while(sent < needed)
                        {
                            if(new ServerInfoLoader((GameMIDlet)screen.getMidlet()).send((byte)14, (byte)1) == 0)
                            {
                                if(++sent == needed)
                                {
                                    // Flag 77 is set only after the last message sends, raising
                                    // the cap to 30.
                                    globalFlags[77] = 1;
                                    showMessage("\u4ed8\u8d39\u6210\u529f\uff0c\u4eba\u7269\u6700\u9ad8\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff01\u6ce8\u610f\u4fdd\u6301\u8fdb\u5ea6\uff01\uff01\uff01", (byte)0, (byte)1, true, true, false);
                                    Notifier.setProgress(14, 0);
                                    continue;
                                }
                                Notifier.setProgress(14, alreadySent + sent);
                                if(showMessage(new StringBuffer("\u8fd8\u9700\u53d1\u9001").append(needed - sent).append("\u6761\u77ed\u4fe1(").append(smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(), (byte)0, (byte)1, true, true, false) != 0)
                                    return;
                                continue;
                            }
                            if(showMessage("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte)0, (byte)1, true, true, false) != 0)
                                return;
                        }
                        return;
                    }
                }
                return;
            }
            paint(graphics);
            screen.flushGraphics();
            sleep(33L);
            Actor.updateAll();
        }
    }

    /**
     * Re-enabling after painting was off fades the scene back in.
     */
    final void setPaintEnabled(boolean enabled)
    {
        byte previous = paintState;
        paintState = (byte)(enabled ? 0 : 2);
        if(previous != 0 && paintState == 0)
            fadeIn(graphics, false);
    }

    final void paintAndSleep(long millis)
    {
        try
        {
            Actor.updateAll();
            paint(graphics);
            screen.flushGraphics();
            Thread.sleep(millis);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the "faces" sprite set only when face "f<faceId>" is not cached.
     */
    static void setActorFace(byte id, byte faceId)
    {
        Actor actor = Actor.findById(id);
        Sprite face;
        if((face = Sprite.getSprite(new StringBuffer("f").append(faceId).toString(), false)) == null)
        {
            Sprite.loadSprite("faces", null, false);
            face = Sprite.getSprite(new StringBuffer("f").append(faceId).toString(), false);
        }
        actor.showBubble(face);
    }

    static void turnActor(byte id, byte facing)
    {
        Actor actor;
        if((actor = Actor.findById(id)) != null)
            actor.setDirection(facing);
    }

    /**
     * Builds a straight path of steps tiles with no collision checks, then walks it at the given
     * speed and restores the old speed. From (4, 6), direction 2 and 3 steps visit (4, 7), (4, 8)
     * and (4, 9).
     */
    final void moveRoleSteps(byte id, boolean followCamera, byte dir, byte steps, byte speed)
    {
        Actor actor = Actor.findById(id);
        Vector path = new Vector();
        byte x = (byte)actor.tileX;
        byte y = (byte)actor.tileY;
        switch(dir)
        {
        case 0:
            for(int i = 0; i < steps; i++)
            {
                x++;
                path.addElement(new byte[] {
                    x, y
                });
            }

            break;

        case 1:
            for(int i = 0; i < steps; i++)
            {
                x--;
                path.addElement(new byte[] {
                    x, y
                });
            }

            break;

        case 2:
            for(int i = 0; i < steps; i++)
            {
                y++;
                path.addElement(new byte[] {
                    x, y
                });
            }

            break;

        case 3:
            for(int i = 0; i < steps; i++)
            {
                y--;
                path.addElement(new byte[] {
                    x, y
                });
            }

            break;

        default:
            break;
        }
        int oldSpeed = actor.speed;
        actor.speed = speed;
        walkAlong(null, actor, x, y, path, followCamera);
        actor.speed = oldSpeed;
    }

    /**
     * Uses map.findPath and resets stepProgress so the walk starts on a tile boundary.
     */
    final void moveRoleTo(byte id, boolean followCamera, byte x, byte y, byte speed)
    {
        Actor actor = Actor.findById(id);
        System.out.println(new StringBuffer("startIn: ").append(actor.tileX).append(",").append(actor.tileY).toString());
        System.out.println(new StringBuffer("moveRoleTo: ").append(x).append(",").append(y).toString());
        Vector path = map.findPath(actor.tileX, actor.tileY, x, y);
        int oldSpeed = actor.speed;
        actor.speed = speed;
        actor.stepProgress = 0;
        walkAlong(null, actor, x, y, path, followCamera);
        actor.speed = oldSpeed;
        System.out.println(new StringBuffer("now in: ").append(actor.tileX).append(",").append(actor.tileY).toString());
    }

    static void dismissActor(byte id)
    {
        Actor.removeById(id);
    }

    /**
     * The first call only records the id; handleKey calls again after painting, and that second
     * call builds the battle. It saves the leader's tile, frees the exploration map, loads the war
     * record's map, music and counts, places the party on slots 3..5 and the monsters on slots
     * 0..2, then loads the battle images.
     */
    final void startWar(short number)
    {
        if(!warPending)
        {
            warId = (byte)number;
            warPending = true;
            return;
        }
        System.out.println(new StringBuffer("war id: ").append(number).toString());
        savedX = (byte)party[0].tileX;
        savedY = (byte)party[0].tileY;
        savedFacing = (byte)party[0].direction;
        screen.hideSoftKeys();
        fadeOut(graphics);
        warPending = false;
        inWar = true;
        warDrops = new Vector();
        map.release();
        Actor.clearAll();
        Sprite.releaseAll();
        map = null;
        sleep(100L);
        byte record[] = loadWarRecord(warId);
        System.gc();
        sleep(100L);
        Actor.lockPose = true;
        map = new TileMap(record[1]);
        cameraX = 0;
        cameraY = 0;
        Actor.initMap(map);
        System.out.println("here1");
        playBgmFile(new StringBuffer("/b").append(record[2]).append(".mid").toString(), (byte)-1);
        System.out.println("here2");
        warRoleCount = record[3];
        canEscape = record[4] == 1;
        byte slots[];
        // One member uses slot 3, two use 3 and 4, more use 3, 4 and 5.
        if(memberCount == 0)
            slots = new byte[] {
                3
            };
        else
        if(memberCount == 1)
            slots = new byte[] {
                3, 4
            };
        else
            slots = new byte[] {
                3, 4, 5
            };
        ByteUtil skillData = Skill.data();
        System.out.println("here3");
        warPartyCount = memberCount;
        for(int i = 0; i < warPartyCount; i++)
        {
            party[i].loadBattleSprites();
            byte slot = slots[i];
            party[i].tileX = slotPositions[slot][0];
            party[i].tileY = slotPositions[slot][1];
            party[i].syncPixel();
            party[i].idle();
            party[i].path = null;
            Actor.register(party[i]);
            // Gauges start at 1500, half the 3000 that paint draws as a full bar.
            party[i].actionGauge = 1500;
            Skill.loadFor(party[i], skillData);
            party[i].refreshMax();
        }

        System.out.println("here4");
        try
        {
            ItemTemplate.data = null;
            ItemTemplate.data = new ByteUtil("/monster.dat");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        for(int i = 0; i < 3; i++)
        {
            int monsterId;
            // A monster id of 0 leaves the slot empty.
            if((monsterId = record[i + 5]) == 0)
                continue;
            String values[] = ItemTemplate.data.get(new StringBuffer().append(monsterId).toString());
            // Data is read by the record's id, then the id is raised until unused, so two of
            // monster 7 become ids 7 and 8 when 8 is free.
            while(Actor.findById(monsterId) != null)
                monsterId++;
            ItemTemplate monster;
            (monster = new ItemTemplate((byte)monsterId, values, slotPositions[i][0], slotPositions[i][1], false)).loadBattleSprites();
            monster.syncPixel();
            monster.idle();
            Actor.register(monster);
            monster.actionGauge = 1500;
            Skill.loadFor(monster, skillData);
            warMonsterExp += monster.exp;
            addDrops(monster.drops);
            monster.drops = null;
        }

        ItemTemplate.data = null;
        System.out.println("here5");
        wfImage = GameScreen.loadImage("/wf.png");
        hpNumImage = GameScreen.loadImage("/num3.png");
        mpNumImage = GameScreen.loadImage("/num4.png");
        grooveImage = GameScreen.loadImage("/groove.png");
        missImage = GameScreen.loadImage("/miss.png");
        systemFaces = GameScreen.splitImage(GameScreen.loadImage("/system_face.png"), 40, 44);
        warFaces = GameScreen.loadFrames("/war_face.png", 16, 18);
        Sprite.loadSprite("allgui", null, false);
        cursorSprites = Sprite.getSprite("cursor", false);
        fadeIn(graphics, false);
    }

    /**
     * Stops at the first 0 entry.
     */
    private void addDrops(byte drops[])
    {
        for(int i = 0; i < drops.length && drops[i] != 0; i++)
            warDrops.addElement(new Byte(drops[i]));

    }

    /**
     * Each item id rolls once, with a chance of dropRate * copies * 2 when flag 88 is set. Rate 15
     * from two monsters with flag 88 gives 60, so rolls 0..59 drop one copy. Returns null when
     * nothing drops.
     */
    private String rollDrops()
    {
        String text = null;
        byte counts[] = new byte[128];
        for(int i = 0; i < warDrops.size(); i++)
            counts[((Byte)warDrops.elementAt(i)).byteValue()]++;

        for(int i = 0; i < counts.length; i++)
            if(counts[i] != 0)
            {
                Item item = Item.get((byte)i);
                int roll = Math.abs(Actor.random.nextInt() % 100);
                int multiplier = globalFlags[88] == 1 ? 2 : 1;
                if(roll < item.dropRate * counts[i] * multiplier)
                {
                    addItem(i, 1);
                    if(text == null)
                        text = new StringBuffer("\u83b7\u5f97#r").append(item.name).append("1\u4e2a#").toString();
                    else
                        text = new StringBuffer(String.valueOf(text)).append("\n\u83b7\u5f97#r").append(item.name).append("1\u4e2a#").toString();
                }
            }

        return text;
    }

    /**
     * Empty body.
     */
    public final void run()
    {
    }

    /**
     * slot is 0..2 within the member's three bytes.
     */
    final Item equippedItem(int member, int slot)
    {
        return Item.get(equipSlots[member * 3 + slot]);
    }

    /**
     * Negative counts remove; 0 adds nothing, unlike removeItem's 0, which clears.
     */
    final void changeItem(byte id, byte count)
    {
        if(count < 0)
        {
            removeItem(id, -count);
            return;
        } else
        {
            addItem(id, count);
            return;
        }
    }

    final void addMoney(int amount)
    {
        itemCounts[0] += amount;
    }

    /**
     * The banner shows only while painting is enabled.
     */
    final void showMapName(String name)
    {
        map.name = name;
        if(paintState == 0)
            fadeIn(graphics, true);
    }

    static void renameActor(byte id, String name)
    {
        Actor actor;
        if((actor = Actor.findById(id)) != null)
            actor.name = name;
    }

    /**
     * Only slots 1 and up can leave. The role is stored in storedRoles without images and later
     * members shift down; ids [0, 2, 1] minus 2 become [0, 1] with the freed slot at -127.
     */
    final void leaveParty(byte roleId)
    {
        for(int i = 1; i < memberCount; i++)
            if(memberSlots[i] == roleId)
            {
                party[i].sprites = null;
                party[i].sprite = null;
                if(storedRoles == null)
                    storedRoles = new Hashtable();
                storedRoles.put(new Byte(roleId), party[i]);
                String name = party[i].name;
                party[i] = null;
                memberSlots[i] = -127;
                memberCount--;
                int target = i;
                for(int next = i + 1; next < memberCount + 1 && party[next] != null; next++)
                {
                    party[target] = party[next];
                    memberSlots[target] = memberSlots[next];
                    party[next] = null;
                    memberSlots[next] = -127;
                    target++;
                }

                showMessage(new StringBuffer(String.valueOf(name)).append("\u79bb\u5f00\u4e86\u961f\u4f0d!").toString(), (byte)0, (byte)-1, true, true, true);
            }

    }

    /**
     * Options are split on '#', so "a#b#c" gives three entries with ids base + 1..base + 3. The
     * menu result is written to the flag.
     */
    final void askChoice(byte flag, byte base, String help, String options)
    {
        int count = 1;
        Vector parts = new Vector();
        int start = 0;
        for(int i = 0; i < options.length(); i++)
            if(options.charAt(i) == '#')
            {
                count++;
                parts.addElement(options.substring(start, i));
                start = i + 1;
            }

        if(count == 1)
            parts.addElement(options);
        else
            parts.addElement(options.substring(start, options.length()));
        String texts[] = new String[count];
        byte ids[] = new byte[count];
        for(int i = 0; i < count; i++)
        {
            texts[i] = (String)parts.elementAt(i);
            ids[i] = (byte)(base + 1 + i);
        }

        ListMenu menu;
        (menu = new ListMenu(screenWidth, count, null, texts, null, ids, screen)).setSoftKeys((byte)0, (byte)-1);
        menu.setPosition(0, 0);
        String helps[] = new String[ids.length];
        for(int i = 0; i < ids.length; i++)
            helps[i] = help;

        globalFlags[flag] = ListMenu.runMenuWithInfo(true, menu, helps, screen);
        System.out.println(new StringBuffer(String.valueOf(flag)).append(" --> ").append(globalFlags[flag]).toString());
    }

    /**
     * Sets base + 2 when money covers the price, else base + 1; base 10, price 500 and money 600
     * give 12.
     */
    final void checkMoney(short price, byte flag, byte base)
    {
        if(itemCounts[0] >= price)
            globalFlags[flag] = (byte)(base + 2);
        else
            globalFlags[flag] = (byte)(base + 1);
    }

    final void endWar()
    {
        showMessage("\u6218\u6597\u7ed3\u675f", (byte)0, (byte)-1, true, true, true);
        System.out.println(new StringBuffer("end war: ").append(npcRecord).toString());
        returnToMap();
    }

    /**
     * Mode 1 adds, -1 removes, other modes do nothing; only party members are affected.
     */
    final void changeSkill(byte roleId, byte skillId, byte mode)
    {
        Actor actor = null;
        for(int i = 0; i < memberCount; i++)
            if(party[i].id == roleId)
            {
                actor = party[i];
                break;
            }

        if(actor == null)
            return;
        if(mode == 1)
        {
            actor.addSkill(skillId);
            return;
        }
        if(mode == -1)
            actor.removeSkill(skillId);
    }

    /**
     * Value in 1..range; range 3 gives 1, 2 or 3.
     */
    final void randomFlag(byte flag, byte range)
    {
        int value = Math.abs(new Random().nextInt() % range) + 1;
        globalFlags[flag] = (byte)value;
    }

    public final void openSaveMenu()
    {
        handleCommand((byte)4);
    }

    public final void showNotice(String text)
    {
        screen.showNotice(text, 40L);
    }

    /**
     * Painting stops before the screen switches to state 1.
     */
    public final void exitToMainMenu()
    {
        setPaintEnabled(false);
        screen.setState((byte)1);
    }

    /**
     * Adds levels without exp; each level's skill byte is added without the Skill.register step
     * that levelUpRole performs.
     */
    public final void levelUp(byte roleId, byte levels)
    {
        Actor actor;
        if((actor = findRole(roleId)) != null)
        {
            for(int i = 0; i < levels; i++)
            {
                actor.level++;
                byte data[] = loadRoleData(roleId, actor.level);
                actor.addStats(data);
                byte skillId;
                if((skillId = data[data.length - 1]) != 0)
                    actor.addSkill(skillId);
            }

            return;
        }
    }

    /**
     * Turns the found path into direction codes queued on the actor and marks it scriptedMove;
     * from (2, 2) through (3, 2) to (3, 3) queues 0 then 2. waitMoves waits on these actors.
     */
    final void queueMove(byte id, byte x, byte y, byte endFacing, byte speed)
    {
        Actor actor;
        if((actor = Actor.findById(id)) == null)
            return;
        Vector path;
        int size = (path = map.findPath(actor.tileX, actor.tileY, x, y)).size();
        int currentX = actor.tileX;
        int currentY = actor.tileY;
        actor.scriptedMove = true;
        actor.speed = speed;
        actor.scriptedDirection = endFacing;
        for(int i = 0; i < size; i++)
        {
            byte step[];
            if((step = (byte[])path.elementAt(i))[0] != currentX || step[1] != currentY)
            {
                int dir = directionOf((byte)currentX, (byte)currentY, step[0], step[1]);
                actor.moveQueue.enqueue(new Byte((byte)dir));
                currentX = step[0];
                currentY = step[1];
            }
        }

        if(movingRoles == null)
            movingRoles = new Vector();
        movingRoles.addElement(actor);
    }

    /**
     * Frames keep running until no queued actor has scriptedMove set, then each speed goes back to
     * the global setting and the list is dropped.
     */
    final void waitMoves()
    {
        busy = true;
        while(true)
        {
            boolean done;
            if(movingRoles != null)
            {
                done = true;
                for(int i = 0; i < movingRoles.size(); i++)
                {
                    if(((Actor)movingRoles.elementAt(i)).scriptedMove)
                    {
                        done = false;
                        break;
                    }
                }
            } else
            {
                done = true;
            }
            if(done)
            {
                if(movingRoles != null)
                {
                    for(int i = 0; i < movingRoles.size(); i++)
                        ((Actor)movingRoles.elementAt(i)).speed = globalSettings[4];

                    movingRoles.removeAllElements();
                    movingRoles = null;
                }
                busy = false;
                return;
            }
            sleep(20L);
            Actor.updateAll();
            paint(graphics);
            screen.flushGraphics();
        }
    }

    static void placeActor(byte id, byte x, byte y)
    {
        Actor actor;
        if((actor = Actor.findById(id)) != null)
        {
            Actor.moveTo(actor, x, y);
            actor.syncPixel();
        }
    }

    /**
     * Graphics are fetched again on resume; music resumes only with sound on.
     */
    public final void resume()
    {
        if(!paused)
            return;
        graphics = screen.getGraphics();
        if((globalSettings[0] & 1) != 0)
            MidiPlayer.resume();
        paused = false;
    }

    public final void pause()
    {
        if(paused)
            return;
        MidiPlayer.pause();
        paused = true;
    }
}
