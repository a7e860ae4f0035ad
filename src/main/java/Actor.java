/*
 * Runs every object in the pool: the key-driven hero, four enemy kinds, two projectile kinds,
 * energy pickups and a menu, each chosen by kind and driven by a numeric state. On each update,
 * update calls the kind's routine, which reads the shared target and the input, changes state
 * through setState and sets a velocity; applyBounds then clamps fighters and the velocity is added
 * to the position. drawRelative draws the current frame from static tables and then advances the
 * animation, and the routines poll animDone to move on. Enemy hits go through attackTarget and
 * hero hits through strike, and both end in takeHit. The static tables must be filled by
 * initTables, loadRects and loadFrames before any actor is drawn or given a state.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-kind animation, hit box and sprite data is static and shared by all instances. An instance
 * holds only its position, facing, state, timers and energy, so a pool slot can be reused for any
 * kind.
 */
public final class Actor
{
    /**
     * update dispatches on these values. Kinds 0 to 4 are fighters with their own think routine,
     * NUM_TYPES and NUM_TYPES + 1 are projectiles, NUM_TYPES + 2 is a pickup, and 26 is the menu.
     */
    public static final int TYPE_HERO       = 0;
    public static final int TYPE_BRAWLER    = 1;
    public static final int TYPE_PATROL     = 2;
    public static final int TYPE_AMBUSH     = 3;
    public static final int TYPE_BRUTE      = 4;
    
    /**
     * NUM_TYPES is also the first kind that is not a fighter: dropItem uses it as the upper bound
     * of the fighter range, and update treats it as a projectile kind.
     */
    public static final int NUM_TYPES       = 5;
    
    /**
     * These are hero special-attack states. skillCursor picks one, and skillCount limits how far the
     * cursor reaches, so with a count of 1 only state 17 is used.
     */
    public static byte[] skillStates = {
        17, 18, 19, 20
    };
    public static byte skillCursor = 0;
    public static byte skillCount = 1;
    
    /**
     * posX and posY are world coordinates. drawRelative subtracts the camera offset from them, and
     * hit boxes are stored as offsets from them.
     */
    public int posX;
    public int posY;
    /**
     * Together with dirTable, facingRight decides whether both the drawn frame and the hit box are
     * mirrored, and facingSign turns it into +1 or -1 for velocities.
     */
    public boolean facingRight;
    
    /**
     * This is indexed by kind and holds the facing (0 for right, 1 for left) in which that kind is
     * drawn unmirrored. Kind 0 has 0, so the hero is mirrored only when it faces left; kinds 1 to
     * 4 have 1, so they are mirrored when they face right.
     */
    public byte[] dirTable = {
        0, 1, 0, 1, 1, 1, 1, 1, 1
    };
    
    public int kind;
    /**
     * setKind sets recordIndex to -1. reset and remove treat a hero with recordIndex 0 or above as
     * the player, while a hero at -1 is handled like any other removable actor.
     */
    public int recordIndex;
    /**
     * This is shared by every actor. The enemy AI reads it on each update, so a hero with recordIndex 0
     * or above must be reset before enemies update.
     */
    public static Actor target;
    /**
     * When a non-hero actor is removed, its partner is removed first and the link is cleared.
     */
    public Actor partner = null;
    
    // indexed by difficulty, then by actor kind
    public static final short[][] energyTable = {
        { 100, 250, 250, 400, 600, -1, -1, -1, -1 },
        { 100, 250, 250, 400, 600, -1, -1, -1, -1 },
        { 100, 250, 250, 400, 600, -1, -1, -1, -1 }
    };
    
    /**
     * takeHit lowers energy by adding a negative damage. Fighters check for 0 or below to enter
     * their defeat states, and clear sets it to -1.
     */
    public short energy;
    public boolean dead;
    /**
     * While frozen is true, drawRelative still draws but skips advanceFrame, so every animation
     * stops on its current frame and no animDone-driven state moves on. The pause menu sets it,
     * and closeMenu or the main-menu label clears it.
     */
    public static boolean frozen = false;
    
    /**
     * velX and velY are the displacement for one update. They are added to the position at the end
     * of update, after applyBounds has shortened them, and every setState that gets past its early
     * return sets both to zero.
     */
    private int velX;
    private int velY;
    /**
     * load copies numSlots bytes of level data into this array, so a record's slot count must not
     * exceed 15.
     */
    private byte[] slotIds;
    /**
     * state indexes this kind's animation tables and also selects its case in the think routine.
     * setState keeps the frame and hit box in step with it; thinkMenu assigns it directly because
     * the menu draws no animation.
     */
    public int state;
    /**
     * spriteIndex is the frame id read from animTable by spriteAt. It selects the frame's parts in
     * frameParts and its 9-byte record in hitBoxes.
     */
    private int spriteIndex;
    private int frameIndex;
    /**
     * tick counts updates on the current animation step. advanceFrame compares it with the step's
     * duration and sets it back to 0 on each frame change.
     */
    private byte tick;
    /**
     * holdsLastFrame is true when the last step of the animation has a duration byte of 0. The
     * animation then stays on its last frame instead of wrapping to the first.
     */
    private boolean holdsLastFrame;
    /**
     * advanceFrame sets animDone when the animation runs past its last step, and setState clears
     * it. The think routines poll it to move to the next state.
     */
    public boolean animDone;
    /**
     * hitBox holds four bytes (left, top, right, bottom) as offsets from posX and posY, already
     * mirrored for the current facing. updateHitBox rebuilds it in place.
     */
    private byte[] hitBox;
    
    private byte cooldown;
    
    /**
     * These labels are indexed by the values in the menu scripts. draw shows the label under
     * scriptPos, and handleMenuSelect switches on the same index.
     */
    private static final String[] MENU_LABELS = {
        "新游戏", "对战模式", "音效 开", "音效 关", 
        "震动 开", "震动 关", "高分榜", "退出",
        "主菜单", "继续", "帮助", "关于",
        "简单", "普通", "困难",
        "普通模式", "记时模式", "技能系统"
    };
    
    /**
     * These are indexes into MENU_LABELS and are used to build the two scripts below.
     */
    private static final int MNU_LABEL_START    = 0;
    private static final int MNU_LABEL_EXIT     = 7;
    private static final int MNU_LABEL_MAIN     = 8;
    private static final int MNU_LABEL_RESUME   = 9;
    private static final int MNU_LABEL_HELP     = 10;
    private static final int MNU_LABEL_ABOUT    = 11;
    
    /**
     * The menu cursor, the active script and the menu stage are static, so only one menu exists at
     * a time.
     */
    private static int scriptPos = 0;
    /**
     * loadScript builds this copy from mainScript or pauseScript. An entry of 2 becomes 2 or 3
     * depending on GameScreen.soundOn.
     */
    private static byte[] script = null;
    private static int stage = 0;
    
    /**
     * These are the main menu entries in display order. loadStage puts the cursor on entry 1 when
     * GameScreen.hasSave is true and on entry 0 otherwise.
     */
    private static final byte[] mainScript = {
        MNU_LABEL_START,
        MNU_LABEL_RESUME,
        MNU_LABEL_HELP,
        MNU_LABEL_ABOUT,
        MNU_LABEL_EXIT
    };
    
    /**
     * These are the pause menu entries. thinkMenu loads them through stage 2 when the pause key is
     * pressed during play.
     */
    private static final byte[] pauseScript = {
        MNU_LABEL_RESUME,
        MNU_LABEL_MAIN,
        MNU_LABEL_HELP,
        MNU_LABEL_EXIT
    };
    
    /**
     * This is indexed by sheet and holds four shorts per rectangle: x, y, width and height inside
     * that sheet's image. loadRects fills it.
     */
    private static short[][] srcRects;
    /**
     * This is indexed by kind and holds nine bytes per frame: six flag bits, then two four-byte
     * boxes. updateHitBox reads only the first box, at offsets 1 to 4.
     */
    private static byte[][] hitBoxes;
    /**
     * This is indexed by kind and frame, with four bytes per drawn part: rectangle index, flags, x
     * offset and y offset.
     */
    private static byte[][][] frameParts;
    /**
     * This is indexed by kind and animation and holds one pair per step: sprite id, then duration
     * in updates.
     */
    private static byte[][][] animTable;
    /**
     * This holds the number of steps in each animation. advanceFrame and setState use it to find
     * the last step.
     */
    private static byte[][] frameCounts;
    private static byte[][] auxTable;
    private static short[][] auxShorts;
    
    /**
     * These are, per kind, the reaction states takeHit chooses from. Each must lie outside that
     * kind's isHittable states so one strike cannot land twice.
     */
    public static byte[][] hitAnims = {
        { 8, 9 },
        { 4, 5, 4 },
        { 5, 7, 6 },
        { 5, 7, 6 },
        { 5, 6, 6 }
    };
    
    private static int hurtTimer = 0;
    /**
     * moveDir is set from the key that started a walk or run, and hero states 2 and 3 read it on
     * each update to pick the direction.
     */
    private static byte moveDir = 0;
    
    /**
     * Like hurtTimer and moveDir, this is static, so there is one of each for the single hero.
     */
    public static int combo = 0;
    
    /**
     * A negative actionTimer is a pause that idle states count up by one per update. A positive
     * value is the remaining length of a walk, counted down while walking.
     */
    private int actionTimer = -1;
    /**
     * Only the ambush and brute routines use delayTimer. Attacks that need delayTimer >= 0 stay
     * locked until it climbs back to 0, one per update, after being set to -20 or -30.
     */
    private int delayTimer = 0;
    
    /**
     * toggle records whether the last walk was vertical (1) or horizontal (0). After a vertical
     * walk a horizontal one becomes more likely: for the brawler, roll%5 below 1 becomes below 3.
     */
    private int toggle = 0;
    
    /**
     * respawnTimer is set to 20 when the hero loses a life and is counted down by thinkHero.
     */
    public static byte respawnTimer = 0;
    
    public Actor()
    {
        cooldown = 0;
        // load copies up to numSlots bytes into this array, and clear overwrites all 15.
        slotIds = new byte[15];
    }
    
    /**
     * This prepares spawned actors. state is assigned directly rather than through setState, so no
     * frame or hit box is loaded here, and recordIndex -1 keeps a spawned hero from becoming the
     * target.
     */
    public final void setKind(int newKind)
    {
        this.recordIndex = -1;
        this.kind = newKind;
        this.state = 0;
    }
    
    /**
     * Reads one record: 2 ignored bytes, kind, state, 1 ignored byte, a slot count, x and y as
     * unsigned shorts, 8 ignored bytes, then the slot ids. For a record at pos 0, x comes from
     * bytes 6 and 7, y from 8 and 9, and the slots start at byte 18. No setState is called, so
     * reset must run before the actor is drawn.
     */
    public final void load(byte[] levelData, int pos)
    {
        pos += 2;
        kind = levelData[pos++];
        state = levelData[pos++];
        pos++;
        
        // Only the hero starts facing right.
        facingRight = kind == TYPE_HERO;
        
        byte numSlots = levelData[pos++];
        posX = GameScreen.readUnsignedShort(levelData, pos);
        pos += 2;
        posY = GameScreen.readUnsignedShort(levelData, pos);
        pos += 2;
        pos += 8;
        
        if (numSlots > 0)
        {
            System.arraycopy(levelData, pos, slotIds, 0, numSlots);
        }
    }
    
    /**
     * Ignores -1, and also ignores the current state unless force is true. Otherwise it restarts
     * the animation, loads the first sprite and its hit box, and zeroes the velocity. If a table
     * lookup throws, the exception is printed and state keeps its new value.
     */
    public final void setState(int newState, boolean force)
    {
        if (newState == -1 || newState == this.state && !force) {
			return; 
		}
        
        animDone = false;
        this.state = newState;
        frameIndex = 0;
        
        if (kind == TYPE_HERO)
        {
            if (this.state == 12)
            {
                // Hero state 12 starts at its third frame.
                frameIndex = 2;
            }
        }
        
        tick = 0;
        
        try
        {
			spriteIndex = Actor.spriteAt(this.state, this.frameIndex, kind);
			holdsLastFrame = false;
			updateHitBox();
			// Because velocity is zeroed here, a routine that sets a velocity must do so after
			// calling setState, as the think routines do.
			velX = 0;
			velY = 0;
			
			// The duration byte of the last step decides holdsLastFrame. For an animation with 3
			// steps, lastFrameIdx is 2 and byte 5 is read.
			int lastFrameIdx = frameCounts[kind][this.state] - 1;
			byte animFlag = animTable[kind][this.state][2 * lastFrameIdx + 1];
			if (animFlag == 0) {
                holdsLastFrame = true;
            }
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Runs once per draw. tick counts draws on the current step until it reaches that step's
     * duration, and then the next step's sprite and box are loaded. A duration of 0 or 1 therefore
     * advances on every call and a duration of 3 on every third. Past the last step the animation
     * either wraps or holds, and animDone is set in both cases.
     */
    private final void advanceFrame()
    {
        if (spriteIndex == -1)
            return;
        
        if (tick < 0)
            return;
            
        tick++;
    
        byte frameDuration = animTable[kind][state][2 * frameIndex + 1];
        
        // Brawler state 8, after which thinkBrawler removes the actor, runs at 2 updates per step
        // whatever the table says.
        if (kind == TYPE_BRAWLER && state == 8)
        {
            frameDuration = 2;
        }
            
        if (tick < frameDuration)
            return;
            
        frameIndex++;
        
        int lastFrame = frameCounts[kind][state] - 1;
        
        if (frameIndex > lastFrame)
        {
            // A held animation keeps landing here on later calls, so animDone stays true until the
            // next setState.
            frameIndex = holdsLastFrame ? lastFrame : 0;
            animDone = true;
        }
        
        spriteIndex = Actor.spriteAt(state, frameIndex, kind);
        updateHitBox();
        tick = 0;
    }
    
    /**
     * Draws at the position minus the offset, mirrored when the facing differs from dirTable.
     * Animation advances only inside this call, so an actor that is not drawn does not animate and
     * never reaches animDone.
     */
    public final void drawRelative(final int offX, final int offY, final boolean bMirrored) {
        try
        {
            int facingDir = facingRight ? 0 : 1;
            boolean bNatural = (facingDir == dirTable[kind]);
            
            drawFrame(posX - offX, posY - offY,
                      !bNatural, false,
                      spriteIndex, kind);
            
            if (!Actor.frozen) {
                advanceFrame();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Copies box 1 of the current frame into hitBox. When the frame is mirrored, left and right
     * swap and change sign, so a frame box from -5 to 12 becomes -12 to 5; top and bottom are
     * copied unchanged. If the kind has no boxes, the previous values stay. The returned array is
     * this actor's own field.
     */
    private final byte[] updateHitBox()
    {
        int facingDir = facingRight ? 0 : 1;
        
        boolean natural = (facingDir == dirTable[kind]);

        if (hitBox == null) {
            hitBox = new byte[4];
        }
        
        try {
            byte[] typeBoxes = hitBoxes[kind];
            
            if (spriteIndex != -1 && typeBoxes != null && typeBoxes.length != 0)
            {
				hitBox[1] = typeBoxes[spriteIndex * 9 + 1 + 1];
				hitBox[3] = typeBoxes[spriteIndex * 9 + 1 + 3];
				if (!natural)
				{
					hitBox[0] = (byte)(-typeBoxes[spriteIndex * 9 + 1 + 2]);
					hitBox[2] = (byte)(-typeBoxes[spriteIndex * 9 + 1 + 0]);
				}
				else
				{
					hitBox[0] = typeBoxes[spriteIndex * 9 + 1 + 0];
					hitBox[2] = typeBoxes[spriteIndex * 9 + 1 + 2];
				}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return hitBox;
    }
    
    public final void setFacingRight(boolean bRight)
    {
        if (facingRight != bRight)
        {
            facingRight = bRight;
        }
    }
    
    /**
     * Checks the vertical lane with inRange first, then the box overlap with no padding. Both
     * boxes are rebuilt for the current facing.
     */
    private final boolean collidesWith(Actor other) {
        if (!inRange(other)) {
			return false;
		}
        
        return boxOverlap(other.posX, other.posY, other.updateHitBox(), 0);
    }
    
    /**
     * Compares the boxes in this actor's coordinates: dx and dy move the other box, and padding
     * widens this one on every side. For this box at -10 to 10 and another box at -8 to 8 with dx
     * 15, the other's left edge is 7, which is not past 10, so x overlaps.
     */
    private final boolean boxOverlap(int x, int y, byte[] otherBox, int padding)
    {
        // A zero-width box never hits. A frame loaded without box 1 keeps zeros, so a target
        // showing such a frame cannot be hit.
        if (otherBox[0] == otherBox[2]) {
			return false;
		}

        byte[] thisBox = updateHitBox();
        int dx = x - posX;
        int dy = y - posY;
        
        // Check for non-intersection
        if (dx + otherBox[0] > thisBox[2] + padding) return false;
        if (dy + otherBox[1] > thisBox[3] + padding) return false;
        if (dx + otherBox[2] < thisBox[0] - padding) return false;
        if (dy + otherBox[3] < thisBox[1] - padding) return false;
        
        return true;
    }
    
    /**
     * Restarts the current animation and reloads energy from energyTable for the current
     * difficulty.
     */
    public final void reset()
    {
        // Force restarts the current state even though it is unchanged; without it setState would
        // return early.
        setState(state, true);
        
        energy = energyTable[GameScreen.difficulty][kind];
        
        switch (kind)
        {
          case TYPE_HERO:
          {
              // Only a hero with recordIndex 0 or above becomes the shared target and camera focus.
              // setKind leaves recordIndex at -1.
              if (recordIndex >= 0)
              {
                  target = this;
                  GameScreen.focusActor = this;
                  resetEnergy();
              }
              
              break;
          }
            
          case TYPE_BRAWLER:
          case TYPE_PATROL:
          case TYPE_AMBUSH:
          {
              // For these kinds this takes effect only when the loaded state was not 0, and it
              // sends that state back to idle. The brute keeps its loaded state.
              setState(0, false);
              break;
          }
        }
    }
    
    /**
     * This always uses the hero's column whatever the actor's kind; only the hero paths of reset
     * and remove call it.
     */
    private final void resetEnergy()
    {
        energy = energyTable[GameScreen.difficulty][TYPE_HERO];
        cooldown = 0;
    }
    
    /**
     * Removes the actor after first removing its partner. A hero with recordIndex 0 or above is only
     * refilled, never removed. A removed fighter may leave an item behind.
     */
    private final void remove()
    {
        if (partner != null)
        {
            // A hero's partner is left in place.
            if (kind != TYPE_HERO)
            {
                partner.remove();
                partner = null;
            }
        }
        
        switch (kind)
        {
          case TYPE_HERO:
          {
              if (recordIndex >= 0)
              {
                  resetEnergy();
                  return;
              }
              break;
          }
        }
        
        // dropItem runs before clear so that it can still read this actor's position and facing.
        dropItem();
        clear();
    }
    
    /**
     * Only kinds 1 to 4 drop items. A roll of 50 or more gives nothing; among 0 to 49, multiples
     * of 5 give state 0, other even rolls state 1 and the rest state 3, which is 10%, 20% and 20%
     * of defeats. For example 20 gives 0, 22 gives 1 and 23 gives 3. If no pool slot is free,
     * nothing drops.
     */
    private void dropItem()
    {
        if (kind <= TYPE_HERO || kind >= NUM_TYPES) {
			return; 
		}
        
        int roll = Math.abs(GameScreen.random.nextInt());
        
        roll %= 100;
        
        if (roll >= 50) {
			return; 
		}
        
        int newState = 0;
        if (roll % 5 == 0) {
			newState = 0; 
		} else if (roll % 2 == 0) {
			newState = 1; 
		} else {
			newState = 3; 
		}
        
        int index = GameScreen.findFreeActor();
        
        if (index < 0) {
			return; 
		}
        
        Actor actor = GameScreen.actorPool[index];
        // Kind NUM_TYPES + 2 is the pickup that update handles.
        actor.setKind(NUM_TYPES + 2);
        actor.posX = posX;
        actor.posY = posY;
        actor.facingRight = facingRight;
        actor.setState(newState, false);
    }
    
    /**
     * Runs the kind's routine, clamps fighters and applies the velocity. Routines run before
     * movement, so a velocity set here moves the actor in this same update.
     */
    public final void update() {
        switch (kind) {
            case TYPE_HERO: {
                thinkHero();
                break;
            }

            case TYPE_BRAWLER: {
                thinkBrawler();
                break;
            }

            case TYPE_PATROL: {
                thinkPatrol();
                break;
            }

            case TYPE_AMBUSH: {
                thinkAmbush();
                break;
            }

            case TYPE_BRUTE: {
                thinkBrute();
                break;
            }

            // This projectile moves 10 per update in its facing direction and is removed within 30
            // pixels of the view edge it is heading to. A hit does not remove it.
            case NUM_TYPES: {
                attackTarget();
                velX = 10 * facingSign();
					
                if (posX - 30 < GameScreen.cameraX && !facingRight || posX + 30 > GameScreen.cameraX + GameScreen.screenWidth && facingRight) {
                    remove();
                }
                break;
            }

            // This projectile stays where it was spawned, damages while its animation plays and
            // removes itself when the animation ends.
            case NUM_TYPES + 1: {
                attackTarget();
					
                if (animDone) {
                    remove();
                }
                break;
            }

            case NUM_TYPES + 2: {
                // pickupRadius and the refill amounts are both indexed by state, so a pickup's
                // state must be 0 to 4.
                int[] pickupRadius = {15, 12, 15, 8, 15};
                if (target != null) {
                    int dx = Math.abs(target.posX - posX);
                    int dy = Math.abs(target.posY - posY);
                    // The hero must be within 7 vertically and within the radius horizontally, and
                    // not in state 5 or 11. States 0 to 4 add 20, 40, 50, 30 and 60, capped at
                    // 100: energy 70 with state 1 would reach 110 and is set to 100.
                    if (dy <= 7 && dx <= pickupRadius[state]) {
                        if (target.state != 5 && target.state != 11) {
                            if (state == 0) {
                                target.energy = (short) (target.energy + 20 >= 100 ? 100 : target.energy + 20);
                            } else if (state == 1) {
                                target.energy = (short) (target.energy + 40 >= 100 ? 100 : target.energy + 40);
                            } else if (state == 2) {
                                target.energy = (short) (target.energy + 50 >= 100 ? 100 : target.energy + 50);
                            } else if (state == 3) {
                                target.energy = (short) (target.energy + 30 >= 100 ? 100 : target.energy + 30);
                            } else if (state == 4) {
                                target.energy = (short) (target.energy + 60 >= 100 ? 100 : target.energy + 60);
                            }
                            remove(); // item consumed
                        }
                    }
                }
                break;
            }

            case 26: {
                thinkMenu();
                break;
            }
        }

        // Position changes only here, apart from the direct assignments in load, in spawning and
        // in the ambush jump.
        applyBounds();
        posX += velX;
        posY += velY;
	}
    
    /**
     * Every enemy attack and projectile deals a flat 10, whatever the move. The target must be
     * hittable, in the same lane by inRange, and overlapping. target must not be null here.
     */
    private final void attackTarget() {
        if (!target.isHittable() || !collidesWith(target)) {
			return;
		}

		switch(kind)
		{
          case TYPE_BRAWLER:
          case TYPE_PATROL:
          case TYPE_AMBUSH:
          case TYPE_BRUTE:
          case NUM_TYPES:
          case NUM_TYPES + 1:
		  {
			  target.takeHit(-10, this); break;
		  }
		}
	}
	
    /**
     * Applies the damage and chooses the victim's reaction. The hero gets state 9 from projectiles
     * or from a brute in state 9, and state 8 otherwise. An enemy's reaction depends on which hero
     * move and frame hit it.
     */
    private void takeHit(int damage, Actor attacker)
    {
        // the kind checks can never all hold at once, so this never runs
        if (!isDepleted() && kind == TYPE_BRAWLER && kind == TYPE_PATROL && kind == TYPE_AMBUSH && kind == TYPE_BRUTE)
        {
            faceTarget(attacker);
        }
        
        // damage is added, so callers pass a negative amount. attackTarget passes -10, and
        // strike passes -6 per unit of power.
        energy += damage;
        
        final int attackerKind = attacker.kind;
        
        switch (kind)
        {
          case TYPE_HERO:
          {
              if (attackerKind > TYPE_HERO && attackerKind <= TYPE_BRUTE) {
                  setFacingRight((attacker.posX > posX));
              }
              
              if ((attackerKind == NUM_TYPES || attackerKind == NUM_TYPES + 1) ||
                    (attackerKind == TYPE_BRUTE && attacker.state == 9))
              {
                  setState(9, false);
                  return;
              }
              
              setState(8, false);
              break;
          }
          
          case TYPE_BRAWLER:
          case TYPE_PATROL:
          case TYPE_AMBUSH:
          case TYPE_BRUTE:
          {
              // These branches chain the hero's attacks. A hit by state 13 raises combo from -1 to
              // 0, so a press within the next three idle updates gives state 14. A hit by 14 while
              // combo is 0 to 2 sets it to 10, and a press within three updates then starts the
              // selected skill state.
              if (target.state == 13)
              {
                  setState(hitAnims[kind][0], false);
                  if (combo < 0) {
                      combo = 0;
                  }
                  
              } else if (target.state == 14) {
                  
                  if (combo >= 0 && combo < 3) {
                      combo = 10;
                  }
                  
                  setState(hitAnims[kind][0], false);
                  
              } else if (target.state == 17) {
                  
				// For skill states the reaction depends on how far the hero's animation has run;
				// from frame 4 of state 17 the second reaction is used.
				if (target.frameIndex < 4) {
					setState(hitAnims[kind][0], false);
				} else {
					setState(hitAnims[kind][1],false);
				}
                  
              } else if (target.state == 18) {
                  
                  // State 18 uses the third reaction on its early frames.
                  if (target.frameIndex < 5) {
                      setState(hitAnims[kind][2], false);
                  } else {
                      setState(hitAnims[kind][1], false);
                  }
                  
              } else if (target.state == 19) {
                  
                  if (target.frameIndex < 6) {
                      setState(hitAnims[kind][0], false);
                  } else {
                      setState(hitAnims[kind][1], false);
                  }
                  
              } else if (target.state == 20) {
                  
                  if (target.frameIndex <= 5) {
                      setState(hitAnims[kind][0], false);
                  } else {
                      setState(hitAnims[kind][1], false);
                  }
                  
              } else if (target.state == 12) {
                  
                  setState(hitAnims[kind][1], false);
                  
              }
              
              // A depleted enemy always takes the second reaction, which overrides the choice
              // above.
              if (energy <= 0)
              {
                  setState(hitAnims[kind][1], false);
              }
                
              if (distanceX(target) < 30)
              {
                  // This pushes the enemy back to 30 pixels from the hero, measured against its
                  // own facing: at a distance of 10, velX is -20 times facingSign.
                  velX = (distanceX(target) - 30) * facingSign();
              }
              
              break;
          }
        }
    }
    
    /**
     * Returns true while this actor may be hit; attackTarget and canBeHitBy both require it. The hero
     * is excluded during respawnTimer and in states 5 and 7 to 11. Enemies qualify only in the
     * listed states. Projectiles, items and the menu never do.
     */
    private final boolean isHittable() {
        boolean canAtk;
        switch (kind) {
            case TYPE_HERO: {
                canAtk = respawnTimer == 0 && state != 5 && state != 7 && state != 8 && state != 9 && state != 10 && state != 11;
                break;
            }
            case TYPE_BRAWLER: {
                canAtk = state == 0 || state == 1 || state == 2;
                break;
            }

            case TYPE_PATROL: {
                canAtk = state == 0 || state == 2 || state == 3 || state == 4;
                break;
            }

            case TYPE_AMBUSH: {
                canAtk = state == 0 || state == 1 || state == 4 || state == 8;
                break;
            }

            case TYPE_BRUTE: {
                canAtk = state == 0 || state == 1 || state == 4 || state == 3 || state == 8;
                break;
            }

            default: {
                canAtk = false;
                break;
            }
        }

        return canAtk;
    }
    
    /**
     * Only fighters are clamped to the view; projectiles and pickups move freely.
     */
    private final void applyBounds()
    {
        switch (kind) {
            case TYPE_HERO:
            case TYPE_BRAWLER:
            case TYPE_PATROL:
            case TYPE_AMBUSH:
            case TYPE_BRUTE: {
                clampMotion();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * strike uses this test. It rejects dead slots, the striker itself, the target and any hero,
     * then requires a hittable state and an overlap with the striker.
     */
    private final boolean canBeHitBy(Actor other)
    {
        return !dead && this != other && this != target && kind != TYPE_HERO && isHittable() && collidesWith(other);
    }
    
    /**
     * This is the hero's strike. Each call takes power * 6 energy from every hittable actor in front
     * of the hero whose box touches the hero's: power 4 takes 24, 5 takes 30 and 10 takes 60.
     * Calling it on several updates does not stack, because of the rule on hitAnims. Returns
     * whether anything was hit.
     */
    private final boolean strike(int power) {
        int damage = power * 6;
        boolean didHit = false;
        int i = 0;
        // This scans the first 15 pool slots, so GameScreen.actorPool must hold at least 15 actors.
        while (i < 15) {
            Actor actor = GameScreen.actorPool[i];
            if (actor.dead) {
                ++i;
                continue;
            }
			// Actors behind the hero are skipped; an actor at the hero's exact x still counts. The
			// test uses target, the shared hero, rather than this.
			if ((target.facingSign() < 0 && target.posX < actor.posX) || (target.facingSign() > 0 && target.posX > actor.posX)) {
				++i;
				continue;
			}
			// Fighters more than 30 pixels away are out of reach. Other kinds skip this test, but
			// isHittable is false for them anyway.
			if (actor.kind <= TYPE_BRUTE && actor.distanceX(target) > 30) {
				++i;
				continue;
			}
			if (actor.canBeHitBy(this)) {
				actor.takeHit(-damage, this);
				didHit = true;
			}
            ++i;
        }
        return didHit;
    }
    
    /**
     * Kind NUM_TYPES accepts a target whose posY is 13 to 21 larger than its own, so a projectile
     * at y 88 hits targets between 101 and 109. Every other kind needs posY within 5.
     */
    private final boolean inRange(Actor other) {
        if (other == null) return false;
        int otherY = other.posY;
        if (kind == NUM_TYPES) {
            if (otherY - 12 > posY && otherY - 22 < posY) {
                return true;
            }
        } else if (otherY >= posY - 5 && otherY <= posY + 5) {
            return true;
        }
        return false;
    }
    
    /**
     * Marks the slot unused: strike and canBeHitBy skip dead actors, and slot ids become 0xFF.
     */
    public final void clear()
    {
        for (int i = 0; i < slotIds.length; i++)
        {
            slotIds[i] = (byte) 255;
        }
        
        spriteIndex = 0;
        velX = 0;
        velY = 0;
        energy = -1;
        state = 0;
        actionTimer = 0;
        animDone = false;
        dead = true;
        frameIndex = 0;
    }
    
    private final int facingSign() {
        return facingRight ? 1 : -1;
    }

	private final void faceTarget(Actor actor) {
        if (actor.posX < posX) {
            setFacingRight(false);
        } else if (actor.posX >= posX) {
            setFacingRight(true);
        }
    }

    private final boolean isDepleted() {
        return energy <= 0;
    }

    private final int distanceX(Actor other) {
        return Math.abs(posX - other.posX);
    }
    
    /**
     * The result is signed, positive when this posY is larger. Callers test a symmetric range such
     * as -5 to 5.
     */
    private final int distanceY(Actor other) {
        return posY - other.posY;
    }

    /**
     * Shortens the step so posY stops exactly at GameScreen.maxY or GameScreen.minY. At 190 with maxY 200,
     * velY 15 becomes 10.
     */
    private final void clampY() {
        if (velY > 0 && posY + velY > GameScreen.maxY) {
            velY = GameScreen.maxY - posY;
        }
        else if (velY < 0 && posY + velY < GameScreen.minY) {
            velY = GameScreen.minY - posY;
        }
    }

    /**
     * Unlike clampY, this stops horizontal motion completely once the actor is within 11 pixels of
     * a view edge and moving outward, so it can overshoot by one step. With cameraX 0 and
     * screenWidth 100 the limit is 89: posX 88 moving at +6 ends at 94, and the next step is
     * stopped.
     */
    private final void clampX() {
        if (velX > 0 && posX > GameScreen.cameraX + GameScreen.screenWidth - 11 || velX < 0 && posX < GameScreen.cameraX + 11) {
            velX = 0;
        }
    }

    /**
     * Brawler AI. Idle waits while actionTimer is negative, then attacks when the hero is within
     * 20 horizontally and 5 vertically (state 2 or 3 on a coin flip), pauses 5 on roll%5 == 4, or
     * starts a timed walk. Attack and recovery states return to idle with a negative actionTimer,
     * which sets the pause before the next decision.
     */
    private final void thinkBrawler() {
        int distX = distanceX(target);
        int distY = distanceY(target);
        int roll = Math.abs(GameScreen.random.nextInt());
        switch (state) {
            case 0: {
                faceTarget(target);
                velX = 0;
                velY = 0;
                if (actionTimer < 0) {
                    actionTimer++;
                } else if (actionTimer == 0) {
                    if (distY >= -5 && distY <= 5 && distX <= 20) {
                        if (roll % 2 == 0) {
                            setState(2, false);
                        } else {
                            setState(3, false);
                        }
                        return;
                    } else if (roll % 5 == 4) {
                        actionTimer = -5;
                    } else {
                        // Take roll 42 after a vertical walk: 42%5 = 2 is below 3, so it walks
                        // horizontally for 42%10 + 20 = 22 updates. The walk is toward the hero
                        // because 42 is not below 15.
                        int choose = toggle != 0 ? 3 : 1;
                        if (roll % 5 < choose) {
                            toggle = 0;
                            setState(1, false);
                            velX = (roll % 100 < 15 ? -1 : 1) * facingSign();
                            actionTimer = roll % 10 + 20;
                            velY = 0;
                            return;
                        }
                        toggle = 1;
                        setState(1, false);
                        // A vertical walk heads toward the hero's posY, or away from it when
                        // roll%100 is below 15.
                        velY = roll % 100 < 15 ? (posY < target.posY ? -1 : 1) : (posY < target.posY ? 1 : -1);
                        actionTimer = roll % 10 + 10;
                        velX = 0;
                        return;
                    }
                }
                break;
			}

            // A walk keeps the velocity set when it started, and ends in an attack if the hero
            // comes within reach or in idle when the timer runs out.
            case 1: {
                faceTarget(target);
                --actionTimer;
                if (distY >= -5 && distY <= 5 && distX <= 20) {
                    setState(2, false);
                }
                if (actionTimer <= 0) {
                    actionTimer = 0;
                    setState(0, false);
                }
                break;
            }

            // State 2 is the only brawler state that deals damage; state 3 stands still.
            case 2: {
                attackTarget();
                if (animDone) {
                    setState(0, false);
                    actionTimer = -5;
                }
                break;
            }

            case 3: {
                velX = 0;
                velY = 0;
                if (animDone) {
                    setState(0, false);
                    actionTimer = -7;
                }
                break;
            }

            case 4: {
                if (frameIndex == 1) {
                    velX = 0;
                }
                if (animDone) {
                    setState(0, false);
                    actionTimer = -5;
                }
                break;
            }

            case 5: {
                velX = -5 * facingSign();
                if (animDone) {
                    setState(6, false);
                }
                break;
            }

            case 6: {
                if (animDone) {
                    // An energy of exactly 0 leads to state 9, the recovery to idle, not to state
                    // 8.
                    if (energy < 0) {
                        setState(8, false);
                    } else {
                        setState(9, false);
                    }

                }
                break;
            }

            case 7: {
                break;
            }

            case 8: {
                if (animDone) {
                    remove();
                }
                break;
            }

            case 9: {
                if (animDone) {
                    setState(0, false);
                    actionTimer = -5;
                }
                break;
            }
        }
    }

    /**
     * Patrol AI: melee at 25 pixels or less, a projectile attack between 45 and 60, otherwise
     * timed moves as in thinkBrawler.
     */
    private final void thinkPatrol()
    {
        int distX = distanceX(target);
        int distY = distanceY(target);
        int roll = Math.abs(GameScreen.random.nextInt());

        switch (state)
        {
          case 0: {

              faceTarget(target);
              velX = 0;
              velY = 0;

              if (actionTimer < 0)
              {
                  actionTimer++;
                  return;
              }
                
              if (actionTimer == 0)
              {
                  if (distY >= -5 && distY <= 5 && distX <= 25)
                  {
                      setState(3, false);
                  }
                  else if (distY >= -5 && distY <= 5 &&
                          distX <= 60 && distX >= 45)
                  {
                      setState(4, false);
                  }
                  else if (roll % 5 == 4)
                  {
                      actionTimer = -5;
                  }
                  else if (roll % 5 < (toggle == 0 ? 1 : 3))
                  {
                      toggle = 0;

                      setState(2, false);

                      velX = ((roll % 100) < 15 ? -1 : 1) * facingSign();
                      actionTimer = roll % 10 + 20;
                      velY = 0;
                  }
                  else
                  {
                      toggle = 1;

                      setState(2, false);

                      velX = 0;

                      if (roll % 100 < 15)
                      {
                          velY = (posY < target.posY ? -1 : 1);
                      }
                      else
                      {
                          velY = (posY < target.posY ? 1 : -1);
                      }

                      actionTimer = roll % 10 + 20;
                  }
              }
              break;
          }

          case 1: {
              velX = 0;
              velY = 0;

              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -5;
              }
              break;
          }

          case 2: {
              faceTarget(target);

              actionTimer--;

              // While the patrol walks, a hero within melee range or 45 to 60 away ends the walk
              // when roll%100 is 30 or more, and idle decides again after a pause of 5.
              if (distY >= -5 && distY <= 5
                  && (distX <= 25 || distX >= 45 && distX <= 60)
					&& roll % 100 >= 30
					)
              {
                  actionTimer = 0;
              }

              if (actionTimer <= 0)
              {
                  actionTimer = -5;
                  setState(0, false);
              }
              break;
          }

          case 3: {
              // Damage is checked on every update that shows frame 2. The hero's hit states then
              // keep it unhittable, so one swing lands once.
              if (frameIndex == 2)
              {
                  attackTarget();
              }

              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -15;
              }
              break;
          }


          case 4: // spawns a projectile facing backwards
          {
              // A projectile is spawned on each update that shows frame 3, so a step lasting
              // several updates spawns several.
              if (frameIndex == 3)
              {
                  int index = GameScreen.findFreeActor();

                  if (index >= 0)
                  {
                      Actor actor = GameScreen.actorPool[index];
                      actor.setKind(NUM_TYPES + 1);
                      actor.posX = posX;
                      actor.posY = posY;
                      actor.facingRight = (!facingRight);
                      actor.setState(0, false);
                  }
              }

              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -20;
              }
              break;
          }

          case 5:
          {
              if (frameIndex == 1)
              {
                  velX = 0;
              }

              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -3;
              }
              break;
          }

          case 6:
          {
              // The knockback slows through 8, 5 and 2 per update, moving against the facing, then
              // stops.
              if (frameIndex == 1)
              {
                  velX = -8 * facingSign();
              }
              else if (frameIndex == 2)
              {
                  velX = -5 * facingSign();
              }
              else if (frameIndex == 3)
              {
                  velX = -2 * facingSign();
              }
              else
              {
                  velX = 0;
              }

              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -3;
              }
              break;
          }

          case 7:
          {
              if (frameIndex == 1)
              {
                  velX = -10 * facingSign();
              }
              else if (frameIndex == 2)
              {
                  velX = -7 * facingSign();
              }
              else if (frameIndex == 3)
              {
                  velX = -5 * facingSign();
              }
              else
              {
                  velX = 0;
              }

              if (animDone)
              {
                  // With no energy left the patrol goes to state 11, where it is removed;
                  // otherwise it goes through 9 and 8 back to idle.
                  setState((energy <= 0 ? 11 : 9), false);
                  actionTimer = -3;
              }
              break;
          }
            
          case 8:
          {
              if (animDone)
              {
                  setState(0, false);
                  actionTimer = -6;
              }
              break;
          }
            
          case 9:
          {
              if (animDone)
              {
                  setState(8, false);
              }
              break;
          }

          // Java matches case labels wherever they appear, so states 10 and 11 still use their own
          // cases below even though default comes first.
          default: {
              if (animDone)
                  setState(0, false);
              break;
          }

          case 10:
          {
              break;
          }
            
          case 11:
          {
              if (animDone)
              {
                  remove();
              }
              break;
          }

        }
    }

    /**
     * Ambush AI. It idles and walks like the others, but chooses among a melee attack (4), a dash
     * attack (9), a combo (3, then 14) and a projectile (8) by distance and by pick. delayTimer is
     * counted up before the switch and blocks new attacks for a while after each one.
     */
    private final void thinkAmbush() {
        int distX = distanceX(target);
        int distY = distanceY(target);
        int roll = Math.abs(GameScreen.random.nextInt());
        int pick = roll % 100;

        if (delayTimer < 0) {
            delayTimer++;
        }

        switch (state) {
            case 0: {
                faceTarget(target);
                velX = 0;
                velY = 0;
                if (actionTimer < 0) {
                    actionTimer++;
                    return;
                }
                // The vertical window for attacking from idle is 10, wider than the 5 used while
                // walking. A pick below 10 skips attacking for this update.
                if (distY >= -10 && distY <= 10 && pick >= 10 && delayTimer >= 0) {
                    if (distX < 65) {
                        // Within 65: a pick of 10 to 59 gives 4, 60 to 84 gives 9 and 85 to 99
                        // gives 3.
                        setState(pick < 60 ? 4 : (pick >= 60 && pick < 85) ? 9 : pick >= 85 ? 3 : 0, false);
                    } else if (distX >= 100) {
                        // At 100 or more, a pick below 70 fires the projectile and any other pick
                        // dashes.
                        setState(pick < 70 ? 8 : 9, false);
                    } else {
                        setState(pick < 50 ? 4 : (pick >= 50 && pick < 90) ? 9 : pick >= 90 ? 3 : 0, false);
                    }
                } else if (actionTimer == 0) {
                    if (roll % 5 == 4) {
                        actionTimer = -5;
                    } else if (roll % 5 < (toggle == 0 ? 1 : 4)) {
                        toggle = 0;
                        setState(1, false);
                        velX = (roll % 100 < 10 ? -6 : 6) * facingSign();
                        actionTimer = roll % 10 + 10;
                        velY = 0;
                    } else {
                        toggle = 1;
                        setState(1, false);
                        velY = roll % 100 < 10 ? (posY < target.posY ? -4 : 4) : (posY < target.posY ? 4 : -4);
                        actionTimer = roll % 10 + 10;
                        velX = 0;
                    }
                }
                break;
            }
            case 1: {
                actionTimer--;
                // A walk ends early when the hero is in the lane within 130 and roll%100 is 20 or
                // more. The attack is then chosen as in idle, with 90 as the far threshold.
                if (distY >= -5 && distY <= 5 && distX <= 130 && roll % 100 >= 20 && delayTimer >= 0) {
                    actionTimer = 0;
                }
                if (actionTimer <= 0) {
                    faceTarget(target);
                    if (pick >= 40 && delayTimer >= 0) {
                        if (distX <= 65) {
                            setState(pick < 70 ? 4 : (pick >= 70 && pick < 90) ? 9 : pick >= 90 ? 3 : 0, false);
                        } else if (distX >= 90) {
                            setState(pick < 70 ? 8 : 9, false);
                        } else {
                            setState(pick < 50 ? 4 : (pick >= 50 && pick < 90) ? 9 : pick >= 90 ? 3 : 0, false);
                        }
                    } else {
                        actionTimer = -5;
                        setState(0, false);
                    }
                }
                break;
            }
            case 2: {
                velX = 0;
                velY = 0;
                break;
            }
            case 3: {
                if (animDone) {
                    // State 3 leads into 14, which attacks on frames 3 and 4 and ends with a jump.
                    setState(14, false);
                }
                break;
            }
            case 4: {
                if (frameIndex >= 1) {
                    attackTarget();
                }
                if (animDone) {
                    actionTimer = -15;
                    delayTimer = -30;
                    setState(0, false);
                }
                break;
            }
            case 5: {
                if (frameIndex == 1) {
                    velX = 0;
                }
                if (animDone) {
                    if (pick >= 95) {
                        setState(3, false);
                    } else {
                        setState(0, false);
                        actionTimer = -3;
                        delayTimer = 0;
                    }
                }
                break;
            }
            case 6: {
                if (frameIndex == 1) {
                    velX = -8 * facingSign();
                } else if (frameIndex == 2) {
                    velX = -5 * facingSign();
                } else if (frameIndex == 3) {
                    velX = -2 * facingSign();
                } else {
                    velX = 0;
                }
                if (animDone) {
                    setState(0, false);
                    actionTimer = -3;
                }
                break;
            }
            case 7: {
                if (energy <= 0) {
                    // levelDone is set as soon as this knockback runs with no energy left, not
                    // when it ends.
                    GameScreen.levelDone = true;
                }
                if (frameIndex == 1) {
                    velX = -18 * facingSign();
                } else if (frameIndex == 2) {
                    velX = -10 * facingSign();
                } else {
                    velX = 0;
                }
                if (animDone) {
                    setState(10, false);
                }
                break;
            }
            case 8: {
                if (frameIndex == 2) {
                    int index = GameScreen.findFreeActor();
                    if (index >= 0) {
                        Actor projectile = GameScreen.actorPool[index];
                        projectile.setKind(NUM_TYPES);
                        projectile.posX = posX;
                        // The projectile starts 12 above the ambusher. Since inRange wants targets
                        // 13 to 21 below the projectile, it hits a hero whose posY is 1 to 9
                        // larger than the shooter's.
                        projectile.posY = posY - 12;
                        projectile.facingRight = facingRight;
                        projectile.setState(0, false);
                    }
                }
                if (animDone) {
                    actionTimer = -15;
                    delayTimer = -20;
                    setState(0, false);
                }
                break;
            }
            case 9: {
                // The dash moves 5 per update toward the facing while it checks for a hit.
                velX = 5 * facingSign();
                attackTarget();
                if (animDone) {
                    actionTimer = -5;
                    delayTimer = -20;
                    setState(0, false);
                }
                break;
            }
            case 10: {
                if (animDone) {
                    setState(12, false);
                }
                break;
            }
            case 12: {
                if (animDone) {
                    if (energy <= 0) {
                        // Setting the same state without force is ignored, so the actor stays in
                        // state 12 and levelDone is set again on each update.
                        setState(12, false);
                        GameScreen.levelDone = true;
                    } else {
                        setState(9, false);
                    }
                }
                break;
            }
            case 14: {
                if (frameIndex == 4 || frameIndex == 3) {
                    attackTarget();
                }
                if (animDone) {
                    // The jump goes straight into posX, so clampX does not limit it.
                    posX += 45 * facingSign();
                    actionTimer = -5;
                    delayTimer = -20;
                    setState(0, false);
                }
                break;
            }
            default: {
                if (animDone) {
                    setState(0, false);
                }
                break;
            }
        }
    }

    /**
     * Brute AI. It uses the same idle, walk and cooldown scheme as thinkAmbush, with walks of 8
     * per update and attacks 3, 4, 8 and 9. State 8 hurts only while the hero is at least 55 away,
     * on frames 2 to 4.
     */
    private final void thinkBrute() {
        int distX = distanceX(target);
        int distY = distanceY(target);
        int roll = Math.abs(GameScreen.random.nextInt());
        int pick = roll % 100;

        if (delayTimer < 0) {
            delayTimer++;
        }

        switch (state) {
            case 0: {
                faceTarget(target);
                velX = 0;
                velY = 0;
                
				if(actionTimer < 0)
				{
					actionTimer++;
					return;
				}
				
				// Within 65: a pick of 10 to 39 gives 3, 40 to 79 gives 4 and 80 to 99 gives 9.
				// Each returns at once, so the walk logic does not run in the same update.
				if(distY >= -10 && distY <= 10 && distX <= 65 && pick >= 10 && delayTimer >= 0)
				{
					if(pick < 40)
					{setState(3,false); return;}
					else if(pick >= 40 && pick < 80)
					{setState(4,false); return;}
					else if(pick >= 80)
					{setState(9,false); return;}
					break;
				}
				
				// Beyond 65, a pick of 20 or more starts the ranged attack, state 8.
				if(distY >= -10 && distY <= 10 && distX > 65 && pick >= 20 && delayTimer >= 0)
				{setState(8,false); return;}
				
                if(actionTimer == 0)
                {
					if(roll%5 == 4)
					{actionTimer = -5;}
					else if(roll%5 < (toggle == 0 ? 1 : 4))
					{
						toggle = 0;
						setState(1,false);
						velX = (roll%100 < 10 ? -8 : 8)*facingSign();
						actionTimer = roll%10+10;
						velY = 0;
					}
					else
					{
						toggle = 1;
						setState(1,false);
						
						velX = 0;
						if(roll%100 < 10)
							velY = (posY < target.posY ? -4 : 4);
						else
							velY = (posY < target.posY ? 4 : -4);
						actionTimer = roll%10+10;
					}
				}
				break;
			}

            case 1: {
                actionTimer--;
                if (distY >= -5 && distY <= 5 && distX <= 120 && roll % 100 >= 20 && delayTimer >= 0) {
                    actionTimer = 0;
                }
                if (actionTimer <= 0) {
                    faceTarget(target);
                    if (pick >= 40 && delayTimer >= 0) {
                        if (distX <= 65) {
                            if (pick < 40) {
                                setState(4, false);
                            } else if (pick >= 40 && pick < 80) {
                                setState(3, false);
                            } else if (pick >= 80) {
                                setState(9, false);
                            }
                        } else if (pick < 60) {
                            setState(8, false);
                        }
                    } else {
                        actionTimer = -5;
                        setState(0, false);
                    }
                }
                break;
            }

            case 2: {
                velX = 0;
                velY = 0;
                break;
            }

            case 3: {
                if (frameIndex >= 2) {
                    attackTarget();
                }
                if (animDone) {
                    actionTimer = -10;
                    delayTimer = -30;
                    setState(0, false);
                }
                break;
            }

            case 4: {
                if (frameIndex >= 1) {
                    attackTarget();
                }
                if (animDone) {
                    actionTimer = -10;
                    delayTimer = -30;
                    setState(0, false);
                }
                break;
            }

            case 5: {
                if (frameIndex == 1) {
                    velX = 0;
                }
                if (animDone) {
                    // With no energy left the brute goes to state 11, where levelDone is set.
                    if (energy <= 0) {
                        setState(11, false);
                    } else {
                        setState(0, false);
                        actionTimer = -2;
                        delayTimer = 0;
                    }
                }
                break;
            }

            case 6: {
                if (frameIndex == 1) {
                    velX = -8 * facingSign();
                } else if (frameIndex == 2) {
                    velX = -5 * facingSign();
                } else if (frameIndex == 3) {
                    velX = -2 * facingSign();
                } else {
                    velX = 0;
                }
                if (animDone) {
                    if (energy <= 0) {
                        setState(11, false);
                    } else if (pick >= 80) {
                        setState(7, false);
                        actionTimer = -3;
                    } else {
                        setState(9, false);
                    }
                }
                break;
            }

            case 7: {
                if (animDone) {
                    setState(0, false);
                    actionTimer = 0;
                }
                break;
            }

            case 8: {
                if ((frameIndex == 2 || frameIndex == 3 || frameIndex == 4) && distX >= 55) {
                    attackTarget();
                }
                if (animDone) {
                    actionTimer = -10;
                    delayTimer = -20;
                    setState(0, false);
                }
                break;
            }

            case 9: {
                if (frameIndex == 2 || frameIndex == 3) {
                    attackTarget();
                }
                if (animDone) {
                    actionTimer = -5;
                    delayTimer = -20;
                    setState(0, false);
                }
                break;
            }

            case 11: {
                if (animDone) {
                    // As in thinkAmbush, the repeated setState is ignored, so the actor stays in
                    // state 11 and levelDone is set on each update.
                    setState(11, false);
                    GameScreen.levelDone = true;
                }
                break;
            }

            default: {
                if (animDone) {
                    setState(0, false);
                }
                break;
            }
        }
    }

    /**
     * Hero control driven by GameScreen.keyCode and keyBuffer. Idle reads input, walking and
     * running move 3 or 6 per update, attack states call strike on set frames, and states 8 to 11
     * handle being hit, knocked down and losing a life.
     */
    private final void thinkHero() {
        for (int i = 0; i < 4; i++) {
            if (hurtTimer > 0) {
                hurtTimer++;
                if (hurtTimer >= 5) {
                    hurtTimer = 0;
                }
            }
        }

        // Until this reaches 0, isHittable keeps the hero from being hit.
        if (respawnTimer > 0) {
            respawnTimer--;
        }

        // combo counts only while the hero is in states 0 to 3. Each window lasts three updates, 0
        // to 2 or 10 to 12, and then falls to -1; takeHit opens the windows.
        if (state <= 3) {
            if (combo >= 0 && combo < 3) {
                combo++;
                if (combo >= 3) {
                    combo = -1;
                }
            } else if (combo >= 10 && combo < 13) {
                combo++;
                if (combo >= 13) {
                    combo = -1;
                }
            }
        }

        switch (state) {
            case 0: {
                if (actionTimer < 0) {
                    actionTimer += 1;
                }
                if (GameScreen.keyCode == 20) {
                    moveDir = 0;
                    // A code of 20 to 23 starts a move. When keyBuffer[0] and keyBuffer[1] also
                    // hold the same code, the hero runs (state 3); otherwise it walks (state 2).
                    if (GameScreen.keyBuffer[0] == 20 && GameScreen.keyBuffer[1] == 20) {
                        setState(3, false);
                    } else {
                        setState(2, false);
                    }
                } else if (GameScreen.keyCode == 21) {
                    moveDir = 1;
                    if (GameScreen.keyBuffer[0] == 21 && GameScreen.keyBuffer[1] == 21) {
                        setState(3, false);
                    } else {
                        setState(2, false);
                    }
                } else if (GameScreen.keyCode == 22) {
                    moveDir = 2;
                    if (GameScreen.keyBuffer[0] == 22 && GameScreen.keyBuffer[1] == 22) {
                        setState(3, false);
                    } else {
                        setState(2, false);
                    }
                } else if (GameScreen.keyCode == 23) {
                    moveDir = 3;
                    if (GameScreen.keyBuffer[0] == 23 && GameScreen.keyBuffer[1] == 23) {
                        setState(3, false);
                    } else {
                        setState(2, false);
                    }
                } else if (GameScreen.keyCode == Canvas.KEY_NUM1) {
                    setFacingRight(false);
                    setState(5, false);
                } else if (GameScreen.keyCode == Canvas.KEY_NUM3) {
                    setFacingRight(true);
                    setState(5, false);
                } else if (GameScreen.consumeKey(24)) {
                    // With combo at 11, pressing code 24 starts skillStates[skillCursor] and
                    // closes the window; at 1 it gives state 14; outside both windows it gives
                    // state 13.
                    if (combo >= 10 && combo < 13) {
                        setState(skillStates[skillCursor], false);
                        combo = -1;
                    } else if (combo >= 0 && combo < 3) {
                        setState(14, false);
                    } else {
                        setState(13, false);
                    }
                } else if (GameScreen.consumeKey(Canvas.KEY_NUM9)) {
                    // Keypad 9 and 7 step the special-attack cursor forward and back, wrapping
                    // within skillCount.
                    skillCursor = (byte) (skillCursor == skillCount - 1 ? 0 : skillCursor + 1);
                } else if (GameScreen.consumeKey(Canvas.KEY_NUM7)) {
                    // With skillCount 4 and the cursor at 0, keypad 7 gives 3. With a count of 1,
                    // both keys leave the cursor at 0.
                    skillCursor = (byte) ((skillCursor == 0 ? skillCount : skillCursor) - 1);
                }
                if (state == 0) {
                    setState(0, false);
                }
                break;
            }

            case 1: {
                break;
            }

            case 2: {
                // moveDir 0 and 1 move the hero up and down; 2 and 3 turn it and move it left and
                // right.
                if (moveDir == 0) {
                    velY = -3;
                } else if (moveDir == 1) {
                    velY = 3;
                } else if (moveDir == 2) {
                    setFacingRight(false);
                    velX = 3 * facingSign();
                } else if (moveDir == 3) {
                    setFacingRight(true);
                    velX = 3 * facingSign();
                }
                // This repeats the current state and is ignored, so the velocity set above
                // survives. Releasing the key (keyCode 0) returns to idle, and that setState
                // zeroes the velocity.
                setState(2, false);
                if (GameScreen.keyCode == 0) {
                    setState(0, false);
                }
                break;
            }

            case 3: {
                if (moveDir == 0) {
                    velY = -6;
                } else if (moveDir == 1) {
                    velY = 6;
                } else if (moveDir == 2) {
                    setFacingRight(false);
                    velX = 6 * facingSign();
                } else if (moveDir == 3) {
                    setFacingRight(true);
                    velX = 6 * facingSign();
                }
                // Code 24 while running enters state 12, which strikes with power 10 from frame 4
                // and lunges at 6, 5 and 2 per update.
                if (GameScreen.keyCode == 24) {
                    setState(12, false);
                } else if (GameScreen.keyCode == 0) {
                    setState(0, false);
                    // Stopping from a run adds a pause of 3 updates, which idle counts back up.
                    actionTimer = -3;
                }
                break;
            }

            case 4: {
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 5: {
                // State 5 moves 5 per update toward the facing and leads into state 7; the hero
                // cannot be hit in either.
                velX = 5 * facingSign();
                if (animDone) {
                    setState(7, false);
                }
                break;
            }

            case 6: {
                break;
            }

            case 7: {
                velY = 0;
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 8: {
                hurtTimer = 0;
                // A normal hit pushes the hero back 2 per update. When it ends, the hero goes down
                // if its energy is gone and returns to idle otherwise.
                velX = -2 * facingSign();
                if (animDone) {
                    if (energy <= 0) {
                        setState(9, false);
                    } else {
                        setState(0, false);
                    }
                }
                break;
            }

            case 9: {
                hurtTimer = 0;
                // A knockdown throws the hero back 16 and then 18 against its facing, then state
                // 10 either ends the life or gets up through state 4.
                if (frameIndex == 1) {
                    velX = -16 * facingSign();
                } else if (frameIndex == 2) {
                    velX = -18 * facingSign();
                } else {
                    velX = 0;
                }
                if (animDone) {
                    setState(10, false);
                }
                break;
            }

            case 10: {
                if (animDone) {
                    if (energy <= 0) {
                        setState(11, false);
                    } else {
                        setState(4, false);
                    }
                }
                break;
            }

            case 11: {
                if (animDone) {
                    // Losing a life refills energy and sets respawnTimer to 20, so the hero cannot
                    // be hit for 20 updates while it gets up in state 4.
                    GameScreen.lives--;
                    energy = 100;
                    respawnTimer = 20;
                    setState(4, false);
                }
                break;
            }

            case 12: {
                if (frameIndex >= 4) {
                    strike(10);
                }
                if (frameIndex == 4) {
                    velX = 6 * facingSign();
                } else if (frameIndex == 5) {
                    velX = 5 * facingSign();
                } else if (frameIndex == 6) {
                    velX = 2 * facingSign();
                } else {
                    velX = 0;
                }
                velY = 0;
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 13: {
                // State 13 checks for a hit on frames 0 and 1 of every update it stays there.
                if (frameIndex < 2) {
                    strike(4);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 14: {
                if (frameIndex == 2) {
                    strike(4);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 15: {
                break;
            }

            case 16: {
                break;
            }

            case 17: {
                // State 17 strikes in two bursts, on frames 1 to 2 and 5 to 6; takeHit reads the
                // same frame numbers to choose the reaction.
                if (frameIndex == 1 || frameIndex == 2) {
                    strike(5);
                } else if (frameIndex == 5 || frameIndex == 6) {
                    strike(5);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 18: {
                // State 18 moves forward 5 per update on frames 1 to 4 and strikes on frames 1 and
                // 6.
                if (frameIndex >= 1 && frameIndex <= 4) {
                    velX = 5 * facingSign();
                } else {
                    velX = 0;
                }
                if (frameIndex == 1) {
                    strike(5);
                } else if (frameIndex == 6) {
                    strike(5);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 19: {
                if (frameIndex == 1 || frameIndex == 2) {
                    strike(5);
                } else if (frameIndex == 4 || frameIndex == 5) {
                    strike(5);
                } else if (frameIndex == 8 || frameIndex == 9) {
                    strike(5);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            case 20: {
                if (frameIndex == 1 || frameIndex == 2) {
                    strike(5);
                } else if (frameIndex == 5 || frameIndex == 6) {
                    strike(5);
                } else if (frameIndex == 10 || frameIndex == 11) {
                    strike(5);
                } else if (frameIndex >= 16) {
                    strike(5);
                }
                if (animDone) {
                    setState(0, false);
                }
                break;
            }

            default: {
                if (animDone) {
                    setState(0, false);
                }
                break;
            }
        }
    }

    private final void clampMotion() {
        clampX();
        clampY();
    }

    /**
     * Kind 26 runs the menu. In state 0 it opens the main menu when GameScreen.state is 0, or, during
     * play, opens the pause menu on key 25 and freezes all animation.
     */
    private final void thinkMenu() {
        switch (state) {
            case 0: {
                // With GameScreen.state 0 the main menu opens at stage 0. state becomes 1, so draw
                // shows the label and case 1 reads keys.
                if (GameScreen.state == 0) {
                    GameScreen.keyCode = 0;
                    stage = 0;
                    loadStage(true);
                    state = 1;
                } else {
                    // consumeKey(25) is only reached when GameScreen.state is 2, so the key is not used
                    // up in other states.
                    if (GameScreen.state != 2 || !GameScreen.consumeKey(25) || GameScreen.waitingContinue) break;
                    stage = 2;
                    loadStage(true);
                    state = 1;
                    GameScreen.waitingContinue = true;
                    Actor.frozen = true;
                }
                break;
            }

            case 1: {
                if (GameScreen.isConfirmPressed()) {
                    handleMenuSelect();
                    break;
                }
                // Codes 20 and 22 step the cursor back and 21 and 23 step it forward, wrapping
                // over the script length.
                if (GameScreen.consumeKey(20) || GameScreen.consumeKey(22)) {
                    scriptPos = GameScreen.wrapIndex(scriptPos, script.length, -1);
                    break;
                }

                // When consumeKey(21) succeeds, the && stops early, so code 23 is not consumed in
                // the same update.
                if (!GameScreen.consumeKey(21) && !GameScreen.consumeKey(23)) break;
                scriptPos = GameScreen.wrapIndex(scriptPos, script.length, +1);
                break;
            }
        }

    }

    /**
     * Builds a new array the length of the given script. An entry of 2 becomes 2 when sound is on
     * and 3 when it is off, so the sound label follows the setting; other entries are copied as
     * they are.
     */
    private static void loadScript(byte[] scriptData) {
        script = null;
        System.gc();
        script = new byte[scriptData.length];
        for (int i = 0; i < scriptData.length; i++) {
            byte value = scriptData[i];
            if (value == 2) {
                script[i] = GameScreen.soundOn ? (byte) 2 : (byte) 3;
            } else {
                script[i] = scriptData[i];
            }
        }
    }

    /**
     * Sets the cursor and script for the current stage. Stage 0 loads the main script, stage 2
     * loads the pause script and sets waitingContinue, and the other stages keep the current
     * script. The cursor is reset only when isStart is true or the stage is 1 or 3, so
     * loadStage(false) in stage 0 or 2 keeps it where it is.
     */
    private final void loadStage(boolean isStart) {
        GameScreen.waitingContinue = false;
        if (isStart) {
            scriptPos = GameScreen.hasSave ? 1 : 0;
        }
        if (stage == 1) {
            scriptPos = 1;
        }
        if (stage == 3) {
            scriptPos = 1;
        }
        switch (stage) {
            default: {
                return;
            }
            case 0: {
                loadScript(mainScript);
                return;
            }
            case 2: {
                // waitingContinue is cleared at the top and set again only for the pause menu.
                GameScreen.waitingContinue = true;
                loadScript(pauseScript);
                return;
            }
            case 1: {
                return;
            }
        }
    }

    /**
     * Acts on the label under the cursor. Cases that break reach GameScreen.setState(newState) at
     * the end, while cases that return have already changed what they need or leave the screen as
     * it is.
     */
    private final void handleMenuSelect() {
        byte newState;
        switch (script[scriptPos]) {
            // Label 0 starts a game on difficulty 1 and moves the screen to state 1.
            case 0: {
                closeMenu();
                state = 0;
                GameScreen.difficulty = 1;
                GameScreen.resetLevel();
                newState = 1;
                break;
            }
            // Label 9 closes the menu. From the main menu (GameScreen.state 0) it also moves the
            // screen to state 9; during play it only resumes.
            case 9: {
                closeMenu();
                if (GameScreen.state != 0) {
                    return;
                }
                newState = 9;
                break;
            }
            case 11: {
                closeMenu();
                // Label 11 closes the menu and moves the screen to state 8.
                newState = 8;
                break;
            }
            case 6: {
                // Label 6 moves the screen to state 10 but leaves the menu open.
                newState = 10;
                break;
            }
            case 8: {
                GameScreen.setState((byte) 0);
                // This only unpauses if GameScreen.state still reads 2 after the call. Otherwise it
                // reopens the main menu with the cursor reset.
                if (GameScreen.state == 2) {
                    closeMenu();
                    return;
                }
                stage = 0;
                Actor.frozen = false;
                loadStage(true);
                return;
            }
            case 7: {
                // This is set directly, without going through GameScreen.setState.
                GameScreen.state = 3;
                return;
            }
            case 12:
            case 13:
            case 14: {
                closeMenu();
                state = 0;
                // Labels 12 to 14 map to difficulty 0 to 2, the rows of energyTable.
                GameScreen.difficulty = (byte) (script[scriptPos] - 12);
                GameScreen.resetLevel();
                newState = 1;
                break;
            }
            // Labels 1, 15 and 16 switch to stage 1, which keeps the current script and puts the
            // cursor on entry 1. closeMenu lifts the pause and freeze, and state is set back to 1
            // so the menu keeps drawing.
            case 1:
            case 16:
            case 15: {
                stage = 1;
                loadStage(false);
                closeMenu();
                state = 1;
                return;
            }
            // Labels 2 and 3 flip the sound setting. loadStage(false) then rebuilds the script in
            // stage 0 or 2, so the label text follows while the cursor stays.
            case 3:
            case 2: {
                GameScreen.soundOn = !GameScreen.soundOn;
                loadStage(false);
                return;
            }
            case 10: {
                // Label 10 moves the screen to state 7, and closes the menu only if the screen
                // reads 0 or 2 afterwards.
                GameScreen.setState((byte) 7);
                if (GameScreen.state != 0 && GameScreen.state != 2) {
                    return;
                }
                closeMenu();
                return;
            }
            default: {
                return;
            }
        }
        GameScreen.setState(newState);
    }

    /**
     * Sets state 0, so the actor waits again in thinkMenu case 0, and lifts the pause and the
     * animation freeze.
     */
    private final void closeMenu() {
        state = 0;
        GameScreen.waitingContinue = false;
        Actor.frozen = false;
    }

    public final void draw()
    {
        // Nothing is drawn unless the menu is open (state 1). Every stage sets the same
        // full-screen clip, undoing the narrow clips that drawParts leaves behind.
        if (state == 1)
        {
            switch (stage)
            {
              default:
              case 1:
              {
                  GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                  break;
              }
                
              case 0:
              case 3:
              {
                  GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                  break;
              }
            }
                
            GameScreen.drawOutlinedText(GameScreen.graphics, 127, 172, 253, MENU_LABELS[script[scriptPos]], 1, 41, 190, 65, 110, Graphics.TOP | Graphics.HCENTER, GameScreen.smallFont);
        }
    }

    /**
     * Must run before loadFrames fills these arrays per kind, and actorKindCount must be larger
     * than every kind passed to it. loadRects sizes srcRects separately.
     */
    public static final void initTables(int actorKindCount)
    {
        hitBoxes = new byte[actorKindCount][];
        frameParts = new byte[actorKindCount][][];
        animTable = new byte[actorKindCount][][];
        frameCounts = new byte[actorKindCount][];
        auxTable = new byte[actorKindCount][];
        auxShorts = new short[actorKindCount][];
    }

    /**
     * Reads a byte count of sheets, then for each sheet a short count of rectangles and, per
     * rectangle, two shorts for x and y and two unsigned bytes for width and height. The stream is
     * closed here, and errors are printed and leave the tables partly filled.
     */
    public static final void loadRects(final DataInputStream in) {
        try {
            int rectTypeCount = in.readByte();
            srcRects = new short[rectTypeCount][];
            for (int t = 0; t < rectTypeCount; t++) {
                int rectCount = in.readShort();
                srcRects[t] = new short[rectCount * 4];
                for (int r = 0; r < rectCount; r++) {
                    srcRects[t][4 * r + 0] = in.readShort();
                    srcRects[t][4 * r + 1] = in.readShort();
                    srcRects[t][4 * r + 2] = in.readByte();
                    srcRects[t][4 * r + 3] = in.readByte();
                    // Sizes are stored as unsigned bytes: a byte of 0xC8 reads as -56 and the mask
                    // makes it 200.
                    srcRects[t][4 * r + 2] &= 0xFF;
                    srcRects[t][4 * r + 3] &= 0xFF;
                }
            }
            in.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per frame: a skipped byte, a flag byte, a part count and 4 bytes per part, then up to two
     * 4-byte boxes, present when flag bits 128 and 64 are set. The low 6 flag bits go to byte 0 of
     * the 9-byte record. Per animation: a unit count, a frame count, the sprite and duration
     * pairs, a skipped byte, and then (units - 2*frames - 2)/2 skipped shorts, so 10 units with 3
     * frames skip one short.
     */
    public static final void loadFrames(final DataInputStream in, final int kind) {
        try {
            int frameCount = in.readShort();
            hitBoxes[kind] = new byte[9 * frameCount];
            frameParts[kind] = new byte[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                in.readByte();
                byte boxFlags = in.readByte();
                byte partCount = in.readByte();
                frameParts[kind][f] = new byte[4 * partCount];
                in.read(frameParts[kind][f], 0, 4 * partCount);
                hitBoxes[kind][f * 9] = (byte) (boxFlags & 63);
                if ((boxFlags & 128) != 0x0) {
                    in.read(hitBoxes[kind], f * 9 + 1, 4);
                }
                if ((boxFlags & 64) != 0x0) {
                    in.read(hitBoxes[kind], f * 9 + 5, 4);
                }
            }
            short animCount = in.readShort();
            frameCounts[kind] = new byte[animCount];
            animTable[kind] = new byte[animCount][];
            auxTable[kind] = new byte[animCount];
            auxShorts[kind] = new short[4 * animCount];
            for (int anim = 0; anim < animCount; anim++) {
                int totalUnits = in.readByte();
                int realFrames = in.readByte();
                frameCounts[kind][anim] = (byte) realFrames;
                animTable[kind][anim] = new byte[2 * realFrames];
                in.read(animTable[kind][anim], 0, 2 * realFrames);
                in.readUnsignedByte();
                int loops = (totalUnits - 1 - 2 * realFrames - 1) / 2;
                for (int lp = 0; lp < loops; ++lp) {
                    in.readShort();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads the sprite id of step frameIdx and makes it unsigned, so ids run from 0 to 255 and a
     * byte of -56 gives 200.
     */
    private static final int spriteAt(final int state, final int frameIdx, final int kind) {
        int spriteIdx = animTable[kind][state][2 * frameIdx];
        if (spriteIdx < 0) {
            spriteIdx += 256;
        }
        return spriteIdx;
    }

    private final void drawFrame(final int x, final int y, final boolean mirrorX, final boolean mirrorY,
            final int spriteIndex, final int kind) {
        drawParts(x, y, mirrorX, mirrorY, spriteIndex, 0, kind);
    }

    /**
     * Draws each part of a frame. The frame's mirror flips the part's offset and is toggled by the
     * part's own flip bits (bit 0 horizontal, bit 1 vertical), while bit 2 marks a part drawn with
     * ROTATE_270. Parts outside x 0 to 175 or y extraY to 207 are skipped.
     */
    private static void drawParts(final int originX, final int originY, final boolean mirrorX, final boolean mirrorY,
            final int frameIndex, final int extraY, final int kind) {
        byte[] parts = frameParts[kind][frameIndex];
        for (int p = 0; p < parts.length; p += 4) {
            // Rectangle indexes are multiplied by 4 because each rectangle takes four shorts in
            // srcRects.
            int rectIndex = (parts[p] & 0xFF) * 4;
            int flags = parts[p + 1] & 0xFF;
            // The sheet comes from flag bits 3 to 7, so there can be up to 32 sheets; flags 0x19
            // give sheet 3 with a horizontal flip.
            int sheetIndex = (flags & 0xF8) >> 3;
            int srcX = srcRects[sheetIndex][rectIndex];
            int srcY = srcRects[sheetIndex][rectIndex + 1];
            int w = srcRects[sheetIndex][rectIndex + 2];
            int h = srcRects[sheetIndex][rectIndex + 3];
            boolean partMirrorX = (flags & 0x1) != 0x0;
            boolean flipX = mirrorX;
            if (partMirrorX) {
                flipX = !flipX;
            }
            boolean partMirrorY = (flags & 0x2) != 0x0;
            boolean flipY = mirrorY;
            if (partMirrorY) {
                flipY = !flipY;
            }
            int drawX = originX;
            int drawY = originY;
            drawX = (mirrorX ? (drawX - parts[p + 2]) : (drawX + parts[p + 2]));
            drawY = (mirrorY ? (drawY - parts[p + 3]) : (drawY + parts[p + 3]));
            Image img = GameScreen.sprites[sheetIndex];
            int rotation = 0;
            boolean rotated = ((flags & 0x4) != 0x0);
            int imgW = img.getWidth();
            int imgH = img.getHeight();
            if (rotated) {
                // For a rotated part the source rectangle is converted into the rotated image's
                // coordinates: x becomes imgH - y - h, y becomes the old x, and the width, height
                // and image size swap.
                int tmp = srcX;
                srcX = imgH - srcY - h;
                srcY = tmp;
                tmp = w;
                w = h;
                h = tmp;
                tmp = imgW;
                imgW = imgH;
                imgH = tmp;
                drawX += (flipX ? w : (-w));
                rotation = DirectGraphics.ROTATE_270;
            }
            // Mirroring also mirrors the source rect inside the sheet, because the whole sheet is
            // drawn transformed and the clip picks the rect out of it.
            if (flipX) {
                srcX = imgW - srcX - w;
                rotation |= DirectGraphics.FLIP_HORIZONTAL;
                drawX -= w;
            }
            // The same applies vertically.
            if (flipY) {
                srcY = imgH - srcY - h;
                rotation |= DirectGraphics.FLIP_VERTICAL;
                drawY -= h;
            }
            if (drawY + h < extraY || drawY >= 208 || drawX + w < 0 || drawX >= 176) {
                continue;
            }
            // A part that crosses extraY is cut at it by moving the source rectangle down by the
            // same amount; drawFrame passes 0, so only parts reaching above the top are trimmed.
            if (drawY < extraY) {
                srcY += extraY - drawY;
                h -= extraY - drawY;
                drawY = extraY;
            }
            // The full sheet is drawn offset by the source position, and the clip leaves only the
            // part's rect visible.
            GameScreen.graphics.setClip(drawX, drawY, w, h);
            GameScreen.graphics.clipRect(drawX, drawY, w, h);
            // Parts with no flip or rotation use plain Graphics. Any transform goes through
            // GameScreen.directGraphics with the combined rotation and flip flags.
            if (rotation == 0) {
                GameScreen.graphics.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
                GameScreen.directGraphics.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, rotation);
            }
        }
    }
}
