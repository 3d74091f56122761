/*
 * Models every character on the tile map and in battle, keeping walking, animation, stats, save
 * data and a shared static registry in one abstract class. initMap must run before register,
 * moveTo or updateAll, because it builds the id table and the [row][column] grid that all of them
 * use; setGame must supply the GameCore that camera, equipment and drawing code reads. Each grid
 * cell holds the head of a chain of actors linked through next, and paint draws a whole chain from
 * its head. updateAll advances each registered actor's state machine once per tick, and
 * regenerateAll fills action gauges for battle turns. Stat getters add equipment bonuses only for
 * kind 0, and save and load share one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {

    /**
     * Milliseconds the state effect stays drawn before paint calls clearState; updateAll replaces
     * it with the skill's duration when a skill effect starts.
     */
    private long stateDuration = 20000L;
    /**
     * Pixels moved per tick by step and by camera scrolling; one tile is 16 pixels, so a step
     * takes 16 / speed ticks, for example 4 ticks at speed 4.
     */
    int speed = GameCore.globalSettings[4];
    /**
     * Maps an Integer id to its Actor; created by initMap and set to null by clearAll, so static
     * helpers need initMap first.
     */
    static Hashtable actors;
    private static GameCore game;
    /**
     * Tile bytes of the current map, indexed [row][column]; canMove treats a negative byte as
     * blocked.
     */
    private static byte[][] tiles;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Head of the chain of actors on each cell, indexed [row][column]; register, unregister and
     * moveTo keep it in step with tileX and tileY.
     */
    static Actor[][] grid;
    private static TileMap tileMap;
    String name;
    int id;
    int tileX;
    /**
     * Anchor for random wandering: updateAll only queues walks that end within 5 tiles of this
     * cell in each axis.
     */
    int homeX;
    int tileY;
    int homeY;
    /**
     * Pixels moved into the current step; step resets it to 0 once it reaches 16.
     */
    int stepProgress;
    /**
     * Codes handled by updateAll: 0 standing or wandering, 10 walking, 20 action gauge full, 30
     * attack animation, 40 after an attack, 50 skill animation, 60 set when hp is 0 or less after
     * a skill animation, 70 special animation, and 1-4 end when the skill duration passes.
     */
    byte state;
    /**
     * 0 is +x, 1 is -x, 2 is +y and 3 is -y, as canMove and step apply them; it also indexes
     * sprites, with 4 added for the idle sprite.
     */
    int direction;
    /**
     * 0 makes stat getters add equipment and selects the six-sprite battle set; 1 marks actors
     * that can be talked to and that wander on their own.
     */
    byte kind;
    // next actor standing on the same tile
    Actor next;
    /**
     * Holds Byte entries, each a direction 0-3 or -1 followed by a pause length in ticks;
     * updateAll takes one entry per idle tick.
     */
    ObjectQueue moveQueue = new ObjectQueue();
    /**
     * resetPose sets both margins to 16.
     */
    int marginX;
    int marginY;
    /**
     * Camera offset that builds up when the camera cannot move further toward an edge; the camera
     * only moves again once this offset is back at 0 or on the other side.
     */
    int scrollX;
    int scrollY;
    /**
     * Map actors hold 8 sprites (walking 0-3, idle 4-7); battle actors hold 6 for kind 0 or 3
     * otherwise.
     */
    Sprite[] sprites;
    Sprite sprite;
    byte type;
    byte face;
    /**
     * Together with kind 1, lets updateAll generate random walks when no script is moving the
     * actor.
     */
    boolean canWander = true;
    byte rank;
    byte level;
    short maxHpBase;
    short hp;
    short maxMpBase;
    short mp;
    short attack;
    short agility;
    short defense;
    short luck;
    private short fortuneBonus;
    private short agilityBonus;
    short baseSpeed;
    private short fortune;
    short exp;
    // a monster's: the level it takes to flee from it, and 0 to hit with attack, else with spirit
    short fleeLevel;
    byte attackType;
    byte[] skillIds;
    /**
     * Drawn above the actor by paint for 2000 ms from effectStart.
     */
    private Sprite bubble;
    private Sprite stateEffect;
    /**
     * Start time shared by the bubble and the state effect, so starting one restarts the other's
     * timer.
     */
    private long effectStart;
    byte specialState;
    boolean enabled = true;
    int pixelX;
    int pixelY;
    /**
     * Filled by regenerateAll up to 3000; reset by resetGauge and when hp reaches 0 or less at the
     * end of a skill animation.
     */
    short actionGauge;
    /**
     * While set, setDirection and idle always show sprites[0] and setDirection leaves direction
     * unchanged.
     */
    static boolean lockPose;
    Actor target;
    private static int counter = 0;
    /**
     * Cached totals from refreshMax; not updated by equipment changes until refreshMax runs again.
     */
    short shownMaxHp;
    short shownMaxMp;
    /**
     * Ticks left in a queued pause; the move queue is not read while it is above 0.
     */
    private int waitTicks;
    boolean idleAnimating;
    /**
     * Marks queued moves as coming from a script: they skip canMove, and when the queue empties
     * the actor turns to scriptedDirection.
     */
    boolean scriptedMove;
    int scriptedDirection;
    static Random random = new Random();
    /**
     * Shared by advanceFrame and animateIdle, so the walking and idle frame timers never run at
     * the same time.
     */
    private long lastFrameTime;
    /**
     * Skill whose lasting effect is applied when the skill animation ends in state 50; clearState
     * needs it to be non-null.
     */
    private Skill skill;
    private boolean effectVisible;
    /**
     * Pixels the damage number or miss label has risen; paint adds 2 a frame and hides the label
     * once it passes 32, so it shows for 17 frames.
     */
    private int floatOffset;
    private String floatText;
    boolean floatTextVisible;
    private boolean missVisible;
    private Image floatImage;
    /**
     * Screen coordinates, not map coordinates, where paint draws the shared game effect.
     */
    private int effectX;
    private int effectY;

    /**
     * direction starts at 2 (+y) and kind at 0 before readType fills the subclass fields, because
     * loadSprites needs type to name the sprite files.
     */
    protected Actor(DataInputStream dis, byte id, boolean onMap) throws IOException {
        this.direction = 2;
        this.kind = 0;
        this.readType(dis);
        if (this.type != -1) {
            this.loadSprites(onMap);
        }

    }

    /**
     * The starting tile also becomes home, the anchor for random wandering.
     */
    protected Actor(int id, String name, byte type, byte tx, byte ty, byte dir, byte kind, boolean onMap) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.tileX = tx;
        this.tileY = ty;
        this.direction = dir;
        this.kind = kind;
        this.homeX = tx;
        this.homeY = ty;
        if (type != -1) {
            this.loadSprites(onMap);
        }

    }

    /**
     * Reads the subclass fields from the stream; it must set type, since the constructor checks it
     * right afterwards.
     */
    abstract void readType(DataInputStream dis) throws IOException;

    /**
     * Restarts effectStart, which also restarts the timer of any state effect shown at the same
     * time.
     */
    final void showBubble(Sprite bubble) {
        this.bubble = bubble;
        this.effectStart = System.currentTimeMillis();
    }

    /**
     * Only actors on the map load the eight map sprites: 0-3 are walking sprites and 4-7 are idle
     * sprites, indexed by direction. Type -2 keeps an empty array.
     */
    private void loadSprites(boolean onMap) {
        // A sprite already set keeps the current array, so a second call only resets the pose.
        if (onMap && this.sprite == null) {
            this.sprites = new Sprite[8];
            if (this.type != -2) {
                Sprite.loadSprite("r_" + this.type, null, true);
                this.sprites[3] = Sprite.getSprite("r" + this.type + "_" + 3, true);
                this.sprites[2] = Sprite.getSprite("r" + this.type + "_" + 2, true);
                this.sprites[1] = Sprite.getSprite("r" + this.type + "_" + 1, true);
                this.sprites[0] = Sprite.getSprite("r" + this.type + "_" + 0, true);
                this.sprites[7] = Sprite.getSprite("r" + this.type + "_" + 7, true);
                this.sprites[6] = Sprite.getSprite("r" + this.type + "_" + 6, true);
                this.sprites[5] = Sprite.getSprite("r" + this.type + "_" + 5, true);
                this.sprites[4] = Sprite.getSprite("r" + this.type + "_" + 4, true);
            }
        }

        System.out.println("curDir: " + this.direction);
        // Runs even off the map, setting state 0 and margins 16 and clearing next.
        this.resetPose();
    }

    /**
     * Fills only the walking sprites 0-3 and leaves the idle slots 4-7 null, so setDirection and
     * idle fall back to a walking sprite.
     */
    final void reloadSprites() {
        this.sprites = null;
        this.sprites = new Sprite[8];
        if (this.type != -2) {
            Sprite.loadSprite("r_" + this.type, null, true);

            for (int i = 0; i < 4; ++i) {
                this.sprites[i] = Sprite.getSprite("r" + this.type + "_" + i, true);
            }
        }

        this.resetPose();
    }

    /**
     * Battle sprite slots: 0 standing, then attack, skill and hp-zero poses chosen by playAttack,
     * showSkill and updateAll; kind 0 uses slots up to 5, the rest use 0-2 built with
     * createSprite.
     */
    final void loadBattleSprites() {
        if (this.kind == 0) {
            Sprite.loadSprite("ar_" + this.type, null, false);
            this.sprites = new Sprite[6];

            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i] = Sprite.getSprite("r" + this.type + "_" + i, true);
            }
            return;
        }

        this.sprites = new Sprite[3];

        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = Sprite.createSprite("r" + this.type, i, (byte) 1);
        }
    }

    /**
     * Grows stats only while level is 31 or less; delta[0] is not read. Example: delta {x, 2, 1,
     * 3, 0} adds 8 to maxHpBase (1 << 3), 18 to maxMpBase, 6 attack, 2 agility, 9 defense and 6
     * luck, then refills hp and mp to the new totals.
     */
    final void addStats(byte[] delta) {
        if (this.level <= 31) {
            this.fortuneBonus += delta[1];
            this.agilityBonus += delta[2];
            this.fortune += delta[3];
            this.baseSpeed += delta[4];
            this.maxHpBase += delta[2] << 3;
            this.hp = this.maxHp();
            this.maxMpBase += delta[3] * 6;
            this.mp = this.maxMp();
            this.attack += delta[1] * 3;
            this.agility += delta[2] << 1;
            this.defense += delta[3] * 3;
            this.luck += delta[3] << 1;
        }
    }

    /**
     * (3 * level + 7) * level; level 5 gives 22 * 5 = 110 and level 1 gives 10.
     */
    final int expForLevel() {
        return (3 * this.level + 7) * this.level;
    }

    /**
     * Chooses the walking sprite for the current direction, then setDirection may replace it with
     * the idle sprite; pixel position is only synced once some sprite exists.
     */
    private void resetPose() {
        if (this.sprites != null && this.sprites[this.direction] != null) {
            this.sprite = this.sprites[this.direction];
            this.setDirection(this.direction);
            this.sprite.setFrameIndex((byte) 1);
        }

        if (this.sprite != null) {
            this.syncPixel();
        }

        this.state = 0;
        this.marginX = 16;
        this.marginY = 16;
        this.next = null;
    }

    /**
     * Fills the first 0 slot, so ids of 0 or less are ignored, a full array drops the new id
     * without notice, and an id already in the array is added again.
     */
    final void addSkill(byte skillId) {
        if (skillId <= 0) {
            return;
        }

        for (int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] == 0) {
                this.skillIds[i] = skillId;
                return;
            }
        }
    }

    /**
     * Removes only the first match by shifting the later ids left and zeroing the last slot; [4,
     * 7, 9, 0] without 7 becomes [4, 9, 0, 0].
     */
    final void removeSkill(byte skillId) {
        for (int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] == skillId) {
                for (int j = i; j < this.skillIds.length - 1; ++j) {
                    this.skillIds[j] = this.skillIds[j + 1];
                }

                this.skillIds[this.skillIds.length - 1] = 0;
                return;
            }
        }
    }

    final Image loadFace() {
        return GameScreen.loadImage("/face/r" + this.face + ".png");
    }

    /**
     * Tiles are 16 pixels, so tile (3, 5) maps to pixel (48, 80).
     */
    final void syncPixel() {
        this.pixelX = this.tileX << 4;
        this.pixelY = this.tileY << 4;
    }

    /**
     * Walks the chain recursively and links other after its last actor.
     */
    private void append(Actor other) {
        if (this.next != null) {
            this.next.append(other);
            return;
        }

        this.next = other;
    }

    /**
     * Returns the chain from chain onward without target, relinking the actor before it; target
     * must be in the chain.
     */
    private Actor remove(Actor chain, Actor target) {
        if (chain != target) {
            chain.next = this.remove(chain.next, target);
            return chain;
        } else {
            return target.next;
        }
    }

    /**
     * Back to state 0 with an empty gauge, which also clears state 20.
     */
    final void resetGauge() {
        this.actionGauge = 0;
        this.state = 0;
    }

    /**
     * Key 1 moves -y, 2 +y, 4 -x, 8 +x and 16 acts. Kind 0 turns first and only walks when already
     * facing that way; other kinds walk at once if canMove allows. The camera moves when the next
     * row or column is visible and the scroll offset is not pulling the other way; otherwise
     * scrollX or scrollY takes the movement.
     */
    final void onKey(int key) {
        if (key == 1) {
            if (this.kind != 0 && this.canMove(3) || this.direction == 3 && this.canMove(3)) {
                this.startMove(3);
                int ny = game.cameraY - this.speed;
                if (tileMap.isRowVisible(ny) && this.scrollY <= 0) {
                    tileMap.setCamera(game.cameraX, ny);
                    return;
                }
                this.scrollY -= this.speed;
                return;
            }
            this.setDirection(3);
            return;
        }
        if (key == 2) {
            if (this.kind != 0 && this.canMove(2) || this.direction == 2 && this.canMove(2)) {
                this.startMove(2);
                int ny = game.cameraY + this.speed;
                if (tileMap.isRowVisible(ny) && this.scrollY >= 0) {
                    tileMap.setCamera(game.cameraX, ny);
                    return;
                }
                this.scrollY += this.speed;
                return;
            }
            this.setDirection(2);
            return;
        }
        if (key == 4) {
            if (this.kind != 0 && this.canMove(1) || this.direction == 1 && this.canMove(1)) {
                this.startMove(1);
                int nx = game.cameraX - this.speed;
                if (tileMap.isColumnVisible(nx) && this.scrollX <= 0) {
                    tileMap.setCamera(nx, game.cameraY);
                    return;
                }
                this.scrollX -= this.speed;
                return;
            }
            this.setDirection(1);
            return;
        }
        if (key == 8) {
            if (this.kind != 0 && this.canMove(0) || this.direction == 0 && this.canMove(0)) {
                this.startMove(0);
                int nx = game.cameraX + this.speed;
                if (tileMap.isColumnVisible(nx) && this.scrollX >= 0) {
                    tileMap.setCamera(nx, game.cameraY);
                    return;
                }
                this.scrollX += this.speed;
                return;
            }
            this.setDirection(0);
            return;
        }
        // Looks at the tile in front of the actor; an empty tile still runs trigger 1, while a
        // tile whose chain has no kind 1 actor (other than type -2) runs nothing.
        if (key == 16) {
            int nx = this.tileX;
            int ny = this.tileY;
            Actor actor = null;
            switch (this.direction) {
                case 0:
                    ++nx;
                    if (nx != tileMap.tileW) {
                        actor = grid[ny][nx];
                    }
                    break;
                case 1:
                    --nx;
                    if (nx >= 0) {
                        actor = grid[ny][nx];
                    }
                    break;
                case 2:
                    ++ny;
                    if (ny != tileMap.tileH) {
                        actor = grid[ny][nx];
                    }
                    break;
                case 3:
                    --ny;
                    if (ny >= 0) {
                        actor = grid[ny][nx];
                    }
                    break;
                default:
                    break;
            }

            if (actor != null) {
                // first talkable character on the facing tile
                Actor found = null;

                while (actor != null && found == null) {
                    found = actor.kind == 1 && actor.type != -2 ? actor : null;
                    actor = actor.next;
                }

                if (found != null) {
                    this.target = found;
                    ((CharacterUnit) this.target).turnTo(this.direction);
                    Trigger.run((byte) 1);
                }
            } else {
                Trigger.run((byte) 1);
            }

            game.screen.flushGraphics();
        }

    }

    /**
     * Applies the same camera rule as onKey for the current direction without starting a move.
     */
    final void scroll() {
        if (this.direction == 3) {
            int ny = game.cameraY - this.speed;
            if (tileMap.isRowVisible(ny) && this.scrollY <= 0) {
                tileMap.setCamera(game.cameraX, ny);
                return;
            }
            this.scrollY -= this.speed;
            return;
        }
        if (this.direction == 2) {
            int ny = game.cameraY + this.speed;
            if (tileMap.isRowVisible(ny) && this.scrollY >= 0) {
                tileMap.setCamera(game.cameraX, ny);
                return;
            }
            this.scrollY += this.speed;
            return;
        }
        if (this.direction == 1) {
            int nx = game.cameraX - this.speed;
            if (tileMap.isColumnVisible(nx) && this.scrollX <= 0) {
                tileMap.setCamera(nx, game.cameraY);
                return;
            }
            this.scrollX -= this.speed;
            return;
        }
        if (this.direction == 0) {
            int nx = game.cameraX + this.speed;
            if (tileMap.isColumnVisible(nx) && this.scrollX >= 0) {
                tileMap.setCamera(nx, game.cameraY);
                return;
            }
            this.scrollX += this.speed;
        }

    }

    /**
     * Takes both totals with equipment.
     */
    final void refreshMax() {
        this.shownMaxHp = this.maxHp();
        this.shownMaxMp = this.maxMp();
    }

    /**
     * Kind 0 actors add the max hp bonus of the items in slots 0, 1 and 2 of their id; others use
     * the base alone. Each sum is cut to a short.
     */
    final short maxHp() {
        short hp = this.maxHpBase;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                hp += weapon.getMaxHpBonus();
            }

            if (armor != null) {
                hp += armor.getMaxHpBonus();
            }

            if (accessory != null) {
                hp += accessory.getMaxHpBonus();
            }
        }

        return hp;
    }

    final short maxMp() {
        short mp = this.maxMpBase;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                mp += weapon.getMaxMpBonus();
            }

            if (armor != null) {
                mp += armor.getMaxMpBonus();
            }

            if (accessory != null) {
                mp += accessory.getMaxMpBonus();
            }
        }

        return mp;
    }

    final short getAttack() {
        short attack = this.attack;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                attack += weapon.getAttackBonus();
            }

            if (armor != null) {
                attack += armor.getAttackBonus();
            }

            if (accessory != null) {
                attack += accessory.getAttackBonus();
            }
        }

        return attack;
    }

    final short getDefense() {
        short defense = this.defense;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                defense += weapon.getDefenseBonus();
            }

            if (armor != null) {
                defense += armor.getDefenseBonus();
            }

            if (accessory != null) {
                defense += accessory.getDefenseBonus();
            }
        }

        return defense;
    }

    final short getAgility() {
        short agility = this.agility;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                agility += weapon.getAgilityBonus();
            }

            if (armor != null) {
                agility += armor.getAgilityBonus();
            }

            if (accessory != null) {
                agility += accessory.getAgilityBonus();
            }
        }

        return agility;
    }

    final short getLuck() {
        short luck = this.luck;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                luck += weapon.getLuckBonus();
            }

            if (armor != null) {
                luck += armor.getLuckBonus();
            }

            if (accessory != null) {
                luck += accessory.getLuckBonus();
            }
        }

        return luck;
    }

    /**
     * Adds each equipped item's bonusLuck field.
     */
    final short getFortune() {
        short fortune = this.fortune;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                fortune += weapon.bonusLuck;
            }

            if (armor != null) {
                fortune += armor.bonusLuck;
            }

            if (accessory != null) {
                fortune += accessory.bonusLuck;
            }
        }

        return fortune;
    }

    /**
     * Adds each equipped item's bonusAttack field.
     */
    final short getFortuneBonus() {
        short fortuneBonus = this.fortuneBonus;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                fortuneBonus += weapon.bonusAttack;
            }

            if (armor != null) {
                fortuneBonus += armor.bonusAttack;
            }

            if (accessory != null) {
                fortuneBonus += accessory.bonusAttack;
            }
        }

        return fortuneBonus;
    }

    /**
     * Adds each equipped item's bonusAgility field.
     */
    final short getAgilityBonus() {
        short agilityBonus = this.agilityBonus;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                agilityBonus += weapon.bonusAgility;
            }

            if (armor != null) {
                agilityBonus += armor.bonusAgility;
            }

            if (accessory != null) {
                agilityBonus += accessory.bonusAgility;
            }
        }

        return agilityBonus;
    }

    /**
     * Feeds regenerateAll, which adds this amount to the action gauge each call.
     */
    final short getSpeed() {
        short speed = this.baseSpeed;
        if (this.kind == 0) {
            Item weapon = game.equippedItem(this.id, 0);
            Item armor = game.equippedItem(this.id, 1);
            Item accessory = game.equippedItem(this.id, 2);
            if (weapon != null) {
                speed += weapon.getSpeedBonus();
            }

            if (armor != null) {
                speed += armor.getSpeedBonus();
            }

            if (accessory != null) {
                speed += accessory.getSpeedBonus();
            }
        }

        return speed;
    }

    /**
     * False past the map edge. Otherwise the target tile must have a non-negative tile byte and
     * either no actor or a type -2 actor at the head of its chain; only the head is checked.
     */
    private boolean canMove(int direction) {
        int nx = this.tileX;
        int ny = this.tileY;
        if (direction == 3) {
            --ny;
            if (ny < 0) {
                return false;
            }
        } else if (direction == 2) {
            ++ny;
            if (ny >= mapHeight) {
                return false;
            }
        } else if (direction == 1) {
            --nx;
            if (nx < 0) {
                return false;
            }
        } else if (direction == 0) {
            ++nx;
            if (nx >= mapWidth) {
                return false;
            }
        }

        Actor actor = grid[ny][nx];
        return tiles[ny][nx] >= 0 && (actor == null || actor.type == -2);
    }

    /**
     * The sprites[5] animation runs in state 70, and updateAll returns to standing once it ends.
     */
    final void playSpecial() {
        this.sprite = this.sprites[5];
        this.state = 70;
    }

    /**
     * Does nothing while already walking (state 10), so repeated key presses do not restart the
     * walking sprite.
     */
    final void startMove(int direction) {
        if (this.state != 10) {
            this.state = 10;
            if (this.direction != direction) {
                this.setDirection(direction);
            }

            this.sprite = this.sprites[this.direction];
            this.idleAnimating = false;
        }

    }

    /**
     * Returns the hp really gained: hp 90 of max 100 healed by 25 becomes 100 and returns 10. In
     * state 60 nothing changes and it returns 0.
     */
    final int heal(int health) {
        if (this.state == 60) {
            return 0;
        } else {
            short before = this.hp;
            this.hp = (short) (this.hp + health);
            short maxHp = this.maxHp();
            if (this.hp > maxHp) {
                this.hp = maxHp;
            }

            return this.hp - before;
        }
    }

    /**
     * Same as heal for mp: clamps at maxMp and returns the change, and does nothing in state 60.
     */
    final int restoreMp(int amount) {
        if (this.state == 60) {
            return 0;
        } else {
            short before = this.mp;
            this.mp = (short) (this.mp + amount);
            short maxMp = this.maxMp();
            if (this.mp > maxMp) {
                this.mp = maxMp;
            }

            return this.mp - before;
        }
    }

    /**
     * For +y and +x the grid cell changes on the first tick (stepProgress == speed), but for -y
     * and -x only when stepProgress reaches 16. At speed 4 moving +x, the actor joins the next
     * cell after 4 pixels and arrives after 4 ticks.
     */
    private void step() {
        this.stepProgress += this.speed;
        if (this.direction == 3) {
            this.pixelY -= this.speed;
            if (this.stepProgress == 16) {
                moveTo(this, this.tileX, this.tileY - 1);
            }
        } else if (this.direction == 2) {
            this.pixelY += this.speed;
            if (this.stepProgress == this.speed) {
                moveTo(this, this.tileX, this.tileY + 1);
            }
        } else if (this.direction == 1) {
            this.pixelX -= this.speed;
            if (this.stepProgress == 16) {
                moveTo(this, this.tileX - 1, this.tileY);
            }
        } else if (this.direction == 0) {
            this.pixelX += this.speed;
            if (this.stepProgress == this.speed) {
                moveTo(this, this.tileX + 1, this.tileY);
            }
        }

        this.advanceFrame();
        // Wraps the walking frame back to 0 after the last frame.
        if (this.sprite.frameIndex >= this.sprite.frameCount) {
            this.sprite.frameIndex = 0;
        }

        // A finished step returns to state 0; for a SavedCharacter it also sets the game's
        // stepFinished flag.
        if (this.stepProgress >= 16) {
            if (this instanceof SavedCharacter) {
                game.stepFinished = true;
            }

            this.state = 0;
            this.stepProgress = 0;
        }

    }

    /**
     * Moves to the next frame at most once every 150 ms without wrapping; updateAll ends an
     * animation when frameIndex equals frameCount.
     */
    private void advanceFrame() {
        long now = System.currentTimeMillis();
        if (now - this.lastFrameTime >= 150L) {
            this.lastFrameTime = now;
            ++this.sprite.frameIndex;
        }

    }

    /**
     * Moves to the next idle frame at most once every 500 ms.
     */
    private void animateIdle() {
        long now = System.currentTimeMillis();
        if (now - this.lastFrameTime >= 500L) {
            this.lastFrameTime = now;
            this.sprite.nextFrame();
        }

    }

    /**
     * Only changes the sprite when one is already set: the idle sprite at direction + 4 from frame
     * 0 if loaded, else the walking sprite on frame 1.
     */
    final void setDirection(int direction) {
        if (lockPose) {
            this.sprite = this.sprites[0];
        } else {
            this.direction = direction;
            if (this.sprite != null) {
                if (this.sprites[this.direction + 4] != null) {
                    this.sprite = this.sprites[this.direction + 4];
                    this.sprite.setFrameIndex((byte) 0);
                } else {
                    this.sprite = this.sprites[this.direction];
                    this.sprite.setFrameIndex((byte) 1);
                }
            }

        }
    }

    /**
     * Kind 0 with type 0 plays sprites[2], every other case sprites[1]; state 30 holds until the
     * frames run out.
     */
    final void playAttack(byte type) {
        if (this.kind == 0 && type == 0) {
            this.sprite = this.sprites[2];
        } else {
            this.sprite = this.sprites[1];
        }

        this.sprite.setFrameIndex((byte) 0);
        this.state = 30;
    }

    /**
     * hp values use the hp digit image and others the mp digit image; paint draws the number
     * rising from offset 0.
     */
    final void showFloatText(int value, boolean isHp) {
        this.floatOffset = 0;
        this.floatText = "" + value;
        if (isHp) {
            this.floatImage = game.hpNumImage;
        } else {
            this.floatImage = game.mpNumImage;
        }

        this.floatTextVisible = true;
    }

    /**
     * On success, an effectKind 0 skill shows the number now, while other skills are kept so
     * updateAll applies their effect when state 50 ends. On failure the miss label is shown.
     */
    final void showSkill(int value, Skill skill, boolean castSuccess) {
        if (this.kind == 0) {
            this.sprite = this.sprites[3];
        } else {
            this.sprite = this.sprites[2];
        }

        this.sprite.setFrameIndex((byte) 0);
        this.state = 50;
        if (castSuccess) {
            if (skill.effectKind == 0) {
                this.floatOffset = 0;
                this.floatText = "" + value;
                this.floatImage = game.hpNumImage;
                this.floatTextVisible = true;
            } else {
                this.skill = skill;
            }
        } else {
            this.missVisible = true;
            this.floatOffset = 0;
        }

    }

    /**
     * Shows the first battle sprite from frame 0 and returns to state 0.
     */
    final void stand() {
        this.sprite = this.sprites[0];
        this.sprite.setFrameIndex((byte) 0);
        this.state = 0;
    }

    /**
     * skill must be non-null here; its effect is cleared before the reference is dropped.
     */
    private void clearState() {
        this.specialState = 0;
        this.stateEffect = null;
        this.skill.effect = null;
        this.skill = null;
    }

    /**
     * Shows the idle sprite for the current direction when one exists and sets idleAnimating so
     * updateAll animates it; otherwise it shows the walking sprite on frame 1.
     */
    final void idle() {
        if (lockPose) {
            this.sprite = this.sprites[0];
            this.idleAnimating = true;
            this.state = 0;
        } else if (this.sprite != null) {
            this.sprite.setFrameIndex((byte) 1);
            if (this.sprites[this.direction + 4] != null) {
                this.sprite = this.sprites[this.direction + 4];
                this.idleAnimating = true;
            } else {
                this.sprite = this.sprites[this.direction];
            }
        }

    }

    /**
     * Turns a screen x into a map pixel x by adding the camera offset; setPixelY does the same for
     * y.
     */
    final void setPixelX(int x) {
        this.pixelX = game.cameraX + x;
    }

    final void setPixelY(int y) {
        this.pixelY = game.cameraY + y;
    }

    /**
     * Field order must match load exactly; all skill slots are written after the face byte.
     */
    final void save(DataOutputStream dos) throws IOException {
        dos.writeByte(this.id);
        dos.writeByte(this.type);
        dos.writeUTF(this.name);
        dos.writeByte(this.level);
        dos.writeByte(this.rank);
        dos.writeShort(this.maxHpBase);
        dos.writeShort(this.hp);
        dos.writeShort(this.maxMpBase);
        dos.writeShort(this.mp);
        dos.writeShort(this.attack);
        dos.writeShort(this.agility);
        dos.writeShort(this.defense);
        dos.writeShort(this.luck);
        dos.writeShort(this.fortuneBonus);
        dos.writeShort(this.agilityBonus);
        dos.writeShort(this.baseSpeed);
        dos.writeShort(this.fortune);
        dos.writeShort(this.exp);
        dos.writeByte(this.tileX);
        dos.writeByte(this.tileY);
        dos.writeByte(this.direction);
        dos.writeByte(this.face);

        for (int i = 0; i < this.skillIds.length; ++i) {
            dos.writeByte(this.skillIds[i]);
        }

    }

    /**
     * skillIds is always rebuilt with 10 slots; actor id 2 reads only 8 bytes and leaves slots 8
     * and 9 at 0. Home is reset to the loaded tile.
     */
    final void load(DataInputStream dis) throws IOException {
        this.id = dis.readByte();
        this.type = dis.readByte();
        this.name = dis.readUTF();
        this.level = dis.readByte();
        this.rank = dis.readByte();
        this.maxHpBase = dis.readShort();
        this.hp = dis.readShort();
        this.maxMpBase = dis.readShort();
        this.mp = dis.readShort();
        this.attack = dis.readShort();
        this.agility = dis.readShort();
        this.defense = dis.readShort();
        this.luck = dis.readShort();
        this.fortuneBonus = dis.readShort();
        this.agilityBonus = dis.readShort();
        this.baseSpeed = dis.readShort();
        this.fortune = dis.readShort();
        this.exp = dis.readShort();
        this.tileX = dis.readByte();
        this.tileY = dis.readByte();
        this.direction = dis.readByte();
        this.face = dis.readByte();
        this.homeX = this.tileX;
        this.homeY = this.tileY;
        this.skillIds = new byte[10];
        if (this.id == 2) {
            for (int i = 0; i < 8; ++i) {
                this.skillIds[i] = dis.readByte();
            }
        } else {
            for (int i = 0; i < this.skillIds.length; ++i) {
                this.skillIds[i] = dis.readByte();
            }
        }

    }

    /**
     * x and y are screen coordinates; paint shows the game's shared effect there until its last
     * frame.
     */
    final void showEffectAt(int x, int y) {
        this.effectX = x;
        this.effectY = y;
        this.effectVisible = true;
    }

    /**
     * Draws this actor and every actor chained after it, so it is called on a grid cell's head.
     * Each sprite is anchored 8 pixels right and 16 down from its screen position.
     */
    final void paint(Graphics g) {
        Actor p = this;

        while (true) {
            int actX = p.pixelX - game.cameraX;
            int actY = p.pixelY - game.cameraY;
            p.sprite.draw(actX + 8, actY + 16, g);
            if (p.effectVisible) {
                game.effect.draw(p.effectX, p.effectY, g);
                if (game.effect.frameIndex == game.effect.frameCount - 1) {
                    p.effectVisible = false;
                }
            }

            if (p.floatTextVisible && !game.busy) {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (p.floatImage != null) {
                    game.drawDigits(p.floatText, p.floatImage, actX, actY - p.floatOffset, 12, 16);
                } else {
                    GameScreen.drawText(p.floatText, actX, actY - p.floatOffset, 16777215, 16711680, 20, g);
                }

                p.floatOffset += 2;
                if (p.floatOffset > 32) {
                    p.floatTextVisible = false;
                    p.floatImage = null;
                }
            }

            if (p.missVisible) {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (game.missImage != null) {
                    g.drawImage(game.missImage, actX, actY - p.floatOffset, 20);
                } else {
                    GameScreen.drawText("失效", actX, actY - p.floatOffset, 16777215, 0, 20, g);
                }

                p.floatOffset += 2;
                if (p.floatOffset > 32) {
                    p.missVisible = false;
                }
            }

            if (p.bubble != null) {
                p.bubble.draw(actX - 2, actY - 32 - 12, g);
                // Elapsed time sets the bubble's frame rate: it changes frame only on paints that
                // fall on an even millisecond.
                if (System.currentTimeMillis() - p.effectStart >= 2000L) {
                    p.bubble = null;
                } else if ((System.currentTimeMillis() - p.effectStart) % 2L == 0L) {
                    p.bubble.nextFrame();
                }
            }

            if (p.stateEffect != null) {
                p.stateEffect.draw(actX + 8, actY - 16, g);
                // The state effect ends after stateDuration and otherwise changes frame on paints
                // whose elapsed time is a multiple of 10 ms.
                if (System.currentTimeMillis() - p.effectStart >= p.stateDuration) {
                    p.clearState();
                } else if ((System.currentTimeMillis() - p.effectStart) % 10L == 0L) {
                    p.stateEffect.nextFrame();
                }
            }

            if (p.next == null) {
                return;
            }

            p = p.next;
        }
    }

    /**
     * Must run before any actor moves, paints or reads equipment.
     */
    static void setGame(GameCore g) {
        game = g;
    }

    /**
     * Drops every sprite reference and the map tables; actors must exist, and initMap must run
     * before actors are registered again.
     */
    static void clearAll() {
        Enumeration elements = actors.elements();

        while (elements.hasMoreElements()) {
            Actor c;
            (c = (Actor) elements.nextElement()).sprite = null;
            if (c.sprites != null) {
                for (int i = 0; i < c.sprites.length; ++i) {
                    c.sprites[i] = null;
                }

                c.sprites = null;
            }
        }

        tiles = null;
        actors = null;
        grid = null;
        System.gc();
    }

    /**
     * Builds an empty table and a grid sized [tileH][tileW] to match the map.
     */
    static void initMap(TileMap map) {
        tileMap = map;
        mapWidth = map.tileW;
        mapHeight = tileMap.tileH;
        tiles = tileMap.map;
        actors = new Hashtable();
        grid = new Actor[mapHeight][mapWidth];
    }

    /**
     * Puts the actor in the table by id and links it at the end of its tile's chain; tileX and
     * tileY must lie inside the grid.
     */
    static void register(Actor actor) {
        actors.put(new Integer(actor.id), actor);
        int nx = actor.tileX;
        int ny = actor.tileY;
        if (grid[ny][nx] != null) {
            grid[ny][nx].append(actor);
        } else {
            grid[ny][nx] = actor;
        }

    }

    /**
     * Returns null when no actor has that id.
     */
    static Actor findById(int npcId) {
        return (Actor) actors.get(new Integer(npcId));
    }

    /**
     * Returns only the head of the chain; the indices are not bounds-checked.
     */
    static Actor getAt(int cellX, int cellY) {
        return grid[cellY][cellX];
    }

    /**
     * Unlinks the actor from its cell and clears next, so actors behind it stay in the cell.
     */
    static void unregister(Actor npc) {
        actors.remove(new Integer(npc.id));
        int nx = npc.tileX;
        int ny = npc.tileY;
        Actor head = grid[ny][nx];
        grid[ny][nx] = head.remove(head, npc);
        npc.next = null;
    }

    /**
     * Ignores ids that are not registered.
     */
    static void removeById(int npcId) {
        Actor toRemove;
        if ((toRemove = findById(npcId)) != null) {
            unregister(toRemove);
        }
    }

    /**
     * Unlinks the actor from its old cell before appending it to the new one; next is cleared in
     * between so the actors behind it stay behind. Moving to the same cell is a no-op.
     */
    static void moveTo(Actor npc, int newCellX, int newCellY) {
        if (npc.tileX == newCellX && npc.tileY == newCellY) {
            return;
        }

        int nx = npc.tileX;
        int ny = npc.tileY;
        Actor head = grid[ny][nx];
        grid[ny][nx] = head.remove(head, npc);
        npc.next = null;
        if (grid[newCellY][newCellX] != null) {
            grid[newCellY][newCellX].append(npc);
        } else {
            grid[newCellY][newCellX] = npc;
        }
        npc.tileX = newCellX;
        npc.tileY = newCellY;
    }

    /**
     * One tick for every registered actor, dispatched on state.
     */
    static void updateAll() {
        Enumeration npcs = actors.elements();

        while (npcs.hasMoreElements()) {
            Actor cur = (Actor) npcs.nextElement();
            if (cur.state == 10) {
                cur.step();
                continue;
            }

            if (cur.state == 0) {
                // Actors with no script and no right to wander just stay idle; for the others a
                // pause counts down first, then the queue is refilled or one entry is run.
                wander:
                {
                    if (!cur.scriptedMove && (cur.kind != 1 || !cur.canWander)) {
                        if (!cur.idleAnimating) {
                            cur.idle();
                        }
                    } else if (cur.waitTicks > 0) {
                        --cur.waitTicks;
                    } else if (cur.moveQueue.isEmpty()) {
                        if (cur.scriptedMove) {
                            cur.scriptedMove = false;
                            cur.setDirection(cur.scriptedDirection);
                            cur.idle();
                        } else {
                            cur.idle();
                            if (!game.busy) {
                                // pick a random walk that stays within 5 tiles of home
                                int r;
                                // r of 9 queues only the pause; otherwise dir starts at r, and any
                                // direction whose first tile lies over 5 tiles from home is
                                // redrawn from 0-3.
                                if ((r = Math.abs(random.nextInt() % 10)) < 9) {
                                    byte dir = (byte) r;

                                    while (true) {
                                        int nx = cur.tileX;
                                        int ny = cur.tileY;
                                        if (dir == 3) {
                                            --ny;
                                        } else if (dir == 2) {
                                            ++ny;
                                        } else if (dir == 1) {
                                            --nx;
                                        } else if (dir == 0) {
                                            ++nx;
                                        }

                                        if (Math.abs(nx - cur.homeX) <= 5 && Math.abs(ny - cur.homeY) <= 5) {
                                            // Draws 0-4 steps, redrawing until the walk ends
                                            // inside the home box and away from row and column 0
                                            // and the far edges.
                                            int steps = Math.abs(random.nextInt() % 5);

                                            while (true) {
                                                int tx = cur.tileX;
                                                int ty = cur.tileY;
                                                if (dir == 3) {
                                                    ty -= steps;
                                                } else if (dir == 2) {
                                                    ty += steps;
                                                } else if (dir == 1) {
                                                    tx -= steps;
                                                } else if (dir == 0) {
                                                    tx += steps;
                                                }

                                                // Rows and columns 0 are excluded as destinations. A
                                                // step count of 0 queues nothing and is always taken.
                                                if (steps == 0 || Math.abs(tx - cur.homeX) <= 5 && Math.abs(ty - cur.homeY) <= 5 && tx > 0 && tx < mapWidth && ty > 0 && ty < mapHeight) {
                                                    for (int i = 0; i < steps; ++i) {
                                                        cur.moveQueue.enqueue(new Byte(dir));
                                                    }
                                                    break wander;
                                                }

                                                steps = Math.abs(random.nextInt() % 5);
                                            }
                                        }

                                        dir = (byte) Math.abs(random.nextInt() % 4);
                                    }
                                }

                                // -1 marks a pause, followed by its length in ticks
                                cur.moveQueue.enqueue(new Byte((byte) -1));
                                cur.moveQueue.enqueue(new Byte((byte) 100));
                            }
                        }
                    } else {
                        byte move;
                        // A direction the actor cannot enter is dropped unless scripted; an
                        // accepted move takes its first step on the same tick.
                        if ((move = ((Byte) cur.moveQueue.dequeue()).byteValue()) != -1) {
                            if (cur.scriptedMove || cur.canMove(move)) {
                                cur.startMove(move);
                                cur.step();
                            }
                        } else {
                            // The entry after -1 sets the pause, so the queued 100 waits 100
                            // ticks.
                            cur.waitTicks = ((Byte) cur.moveQueue.dequeue()).byteValue();
                        }
                    }
                }

                if (cur.idleAnimating) {
                    cur.animateIdle();
                }
                continue;
            }

            // When the attack animation ends, the actor shows its standing sprite and stays in
            // state 40, animated only by animateIdle.
            if (cur.state == 30) {
                cur.advanceFrame();
                if (cur.sprite.frameIndex == cur.sprite.frameCount) {
                    cur.sprite = cur.sprites[0];
                    cur.sprite.setFrameIndex((byte) 0);
                    cur.state = 40;
                }
                continue;
            }

            if (cur.state == 40) {
                cur.animateIdle();
                continue;
            }

            // When the skill animation ends, hp of 0 or less gives state 60 with an empty gauge
            // and sprites[4] for kind 0 (sprites[0] otherwise); else the actor stands in state 0.
            // A kept skill then starts its lasting effect and timer.
            if (cur.state == 50) {
                cur.advanceFrame();
                if (cur.sprite.frameIndex == cur.sprite.frameCount) {
                    if (cur.hp <= 0) {
                        cur.actionGauge = 0;
                        cur.state = 60;
                        if (cur.kind == 0) {
                            cur.sprite = cur.sprites[4];
                        } else {
                            cur.sprite = cur.sprites[0];
                        }

                        cur.sprite.setFrameIndex((byte) 0);
                    } else {
                        cur.sprite = cur.sprites[0];
                        cur.sprite.setFrameIndex((byte) 0);
                        cur.state = 0;
                    }

                    if (cur.skill != null && cur.skill.effectKind != 0) {
                        System.out.println(cur.name + " into special state: " + cur.skill.effectKind + " last time: " + cur.skill.duration);
                        cur.specialState = cur.skill.effectKind;
                        cur.skill.activate();
                        cur.stateEffect = cur.skill.effect;
                        cur.effectStart = System.currentTimeMillis();
                        cur.stateDuration = cur.skill.duration;
                    }
                }
                continue;
            }

            if (cur.state == 70) {
                cur.advanceFrame();
                if (cur.sprite.frameIndex == cur.sprite.frameCount) {
                    cur.sprite = cur.sprites[0];
                    cur.state = 0;
                    cur.sprite.setFrameIndex((byte) 0);
                }
                continue;
            }

            // States 1-4 end once the skill's duration passes, which needs skill to be set.
            if ((cur.state == 1 || cur.state == 2 || cur.state == 3 || cur.state == 4) && System.currentTimeMillis() - cur.effectStart >= cur.skill.duration) {
                cur.clearState();
            }
        }

    }

    /**
     * Each call adds getSpeed to the gauge of every actor not in state 60; at 3000 it is capped
     * and the actor enters state 20. Speed 150 reaches 3000 in 20 calls.
     */
    static void regenerateAll() {
        Enumeration npcs = actors.elements();

        while (npcs.hasMoreElements()) {
            Actor npc = (Actor) npcs.nextElement();
            if (npc.state != 60) {
                npc.actionGauge += npc.getSpeed();
                if (npc.actionGauge >= 3000) {
                    npc.actionGauge = 3000;
                    npc.state = 20;
                }
            }
        }

    }
}
