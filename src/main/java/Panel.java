import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite instance: a stage entity, a battle fighter's body or effect, or a UI animation.
 * Walking entities (hero, followers, wanderers) use actions 0-3 standing facing down/up/left/right and 4-7 walking the same ways.
 */
public class Panel {
    /** Next hero slot of Stage.heroSlots that initState fills (Stage resets it before the initState loop). */
    public static int nextHeroSlot;
    /** Movement mode of the stage: 0 walking, 2 gravity (the hero falls with its gravity). */
    public static int mode;

    public Stage stage;
    public Sprite sprite;
    public int spriteId;
    public int index;
    /** Current action of the sprite. */
    public int animation;
    /** Frame id shown now (sprite.actions[animation][step]), -1 when there is none. */
    public int frame = -1;
    /** {left, top, right, bottom} of the current frame relative to the anchor. */
    public int[] frameRect = new int[4];
    public boolean finished;
    public boolean flipX;
    public boolean flipY;
    public boolean drawn = true;
    public boolean updating;
    public boolean active;
    public boolean paused;
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int velX;
    public int velY;
    public int targetX;
    public int targetY;
    public int speed;
    public int gravity;
    public int layer;
    /** 0x100 hero slot, 0x400 moving to (targetX, targetY) when speed != 0 / choice-battle unit when speed == 0, 0x800 wanderer. */
    public int flags;
    public byte[] groups = new byte[1];
    /** Wander box around the origin {left, top, right, bottom}. */
    public int[] bounds = {-32, -32, 32, 32};
    /** The leader this Panel walks behind, or null. */
    public Panel leader;

    private int step;
    private boolean loop = true;
    private boolean ownsSprite;
    private int originX;
    private int originY;
    private int wanderDirection = -1;
    private int wanderTicks;

    public Panel() {
    }

    public Panel(Stage stage) {
        this.stage = stage;
    }

    /** A Panel with its own Sprite "/<name>.bin" + "/<name>.png", on action 0. A sheet that fails to load leaves sprite null. */
    public Panel(String name, int group, boolean loadNow) {
        try {
            sprite = new Sprite(name, group, loadNow);
            ownsSprite = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This also runs when the sheet failed to load; with no sprite the frame becomes -1.
        setAction(0, true);
    }

    /** Entity record of a stage file (written by tools/DataGen.java). */
    public void readFrom(DataInputStream in) throws IOException {
        // The field order and widths must match the stage file: shorts sprite, action, x, y; byte
        // layer; int flags; state bits byte; byte speed; a group count byte, then that many bytes.
        spriteId = in.readShort();
        animation = in.readShort();
        x = in.readShort();
        y = in.readShort();
        layer = in.readByte();
        flags = in.readInt();
        int state = in.readByte();
        updating = (state & 1) != 0;
        drawn = (state & 2) != 0;
        active = (state & 4) != 0;
        flipX = (state & 8) != 0;
        flipY = (state & 16) != 0;
        speed = in.readByte();
        groups = new byte[in.readByte()];
        in.readFully(groups);
    }

    /** After the sprite is set: the origin is the file position, and hero-slot entities (0x100) fill stage.heroSlots in file order. */
    public void initState() {
        originX = x;
        originY = y;
        step = 0;
        finished = false;
        // Hero-slot entities beyond heroSlots.length are not recorded.
        if ((flags & 0x100) != 0 && nextHeroSlot < stage.heroSlots.length) {
            stage.heroSlots[nextHeroSlot++] = this;
        }
    }

    /** Shows action (clamped to the sprite's actions); a new action, or restart, starts at its first step. */
    public void setAction(int action, boolean restart) {
        if (sprite != null && sprite.actions.length > 0) {
            // The action is clamped only when the sprite has actions. Without a sprite the number
            // is kept and showStep shows no frame.
            action = Math.max(0, Math.min(action, sprite.actions.length - 1));
        }
        // Repeating the same action without restart keeps its step, so walk can call this every
        // tick without restarting the animation.
        if (restart || action != animation) {
            animation = action;
            step = 0;
            finished = false;
        }
        showStep();
    }

    /** setAction with the flip, looping (false: hold the last step) and position; b4 has no known meaning and is not used. */
    public void setAction(int action, boolean restart, boolean flipX, boolean loop, boolean b4, int x, int y) {
        this.flipX = flipX;
        this.loop = loop;
        this.x = x;
        this.y = y;
        setAction(action, restart);
    }

    public int frameCount() {
        short[] steps = currentSteps();
        return steps == null ? 0 : steps.length;
    }

    public void setFrame(int n) {
        int count = frameCount();
        if (count > 0) {
            // Wraps any n into range: with 4 steps, -1 gives 3 and 9 gives 1.
            step = (n % count + count) % count;
            showStep();
        }
    }

    /** Next step of the action. Past the last step finished is set, and a looping action wraps to its first step. */
    public void nextFrame() {
        if (paused) {
            return;
        }
        int count = frameCount();
        if (step + 1 < count) {
            ++step;
        } else {
            // finished stays true after a looping action wraps; only a new action, a restart or
            // initState clears it.
            finished = true;
            if (loop) {
                step = 0;
            }
        }
        showStep();
    }

    public void setFacing(int action, int elapsedTicks) {
        setAction(action, false);
        setFrame(elapsedTicks);
    }

    private short[] currentSteps() {
        if (sprite == null || animation < 0 || animation >= sprite.actions.length) {
            return null;
        }
        return sprite.actions[animation];
    }

    private void showStep() {
        short[] steps = currentSteps();
        if (steps == null || steps.length == 0) {
            frame = -1;
            frameRect[0] = frameRect[1] = frameRect[2] = frameRect[3] = 0;
            return;
        }
        // Holds the last step if step is past the end of the action.
        if (step >= steps.length) {
            step = steps.length - 1;
        }
        frame = steps[step];
        // A frame id outside sprite.frames leaves frameRect as it was for the previous frame.
        if (frame >= 0 && frame < sprite.frames.length) {
            short[] f = sprite.frames[frame];
            // A frame record with offsets -8, -16 and size 16x16 gives the rect {-8, -16, 8, 0}.
            frameRect[0] = f[4];
            frameRect[1] = f[5];
            frameRect[2] = f[4] + f[2];
            frameRect[3] = f[5] + f[3];
        }
    }

    /** Draws the current frame at (x - camX, y - camY); the callers test drawn. */
    public void draw(Graphics g, int camX, int camY) {
        if (sprite != null) {
            sprite.drawFrame(g, x - camX, y - camY, flipX, flipY, frame);
        }
    }

    /** Redraws tile layer kind 2 of the stage map over this entity (single-pass maps). */
    public void drawEffect(int tileLayer, Graphics g) {
        coverWith(tileLayer, g);
    }

    /** Redraws tile layer kind 0 of the stage map over this entity (single-pass maps). */
    public void drawAura(int tileLayer, Graphics g) {
        coverWith(tileLayer, g);
    }

    private void coverWith(int tileLayer, Graphics g) {
        // Clips to the frame's screen rectangle so drawLayer repaints only over this entity. The
        // clip stays set on g afterwards.
        int left = x - stage.cameraX + frameRect[0];
        int top = y - stage.cameraY + frameRect[1];
        g.setClip(left, top, frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
        stage.tileMap.drawLayer(g, tileLayer);
    }

    public int getOffset(int k) {
        return k >= 0 && k < 4 ? frameRect[k] : 0;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    /** Frozen: no frame steps and no own motion (walking, following, wandering, gravity). */
    public void setFrozen(boolean on) {
        paused = on;
    }

    /** Op 62 modes 0/1 for wanderers: a disabled entity is neither drawn nor wanders. */
    public void setEnabledFlag(boolean on) {
        active = on;
    }

    /** Walks behind leader, starting at its position. */
    public void follow(Panel leader) {
        this.leader = leader;
        x = leader.x;
        y = leader.y;
        layer = leader.layer;
    }

    /** Goes to (x, y) at speed (at least 1). */
    public void setDestination(int x, int y) {
        if (speed == 0) {
            speed = 1;
        }
        targetX = x;
        targetY = y;
        // Each axis heads toward the target at |speed|. An axis already on the target gets
        // -|speed| and is snapped back by the first update.
        velX = this.x < x ? Math.abs(speed) : -Math.abs(speed);
        velY = this.y < y ? Math.abs(speed) : -Math.abs(speed);
        setFlag(0x400, true);
    }

    /** Stops: no velocity, no gravity, and no destination (0x400 of a mover, speed != 0; a choice-battle unit keeps its mark). */
    public void clearMotion() {
        velX = 0;
        velY = 0;
        gravity = 0;
        // With speed 0, flag 0x400 marks a choice-battle unit, so it is kept.
        if (speed != 0) {
            setFlag(0x400, false);
        }
    }

    /** Wanderers: the wander box is around the current position; stand still first. */
    public void resetWander() {
        originX = x;
        originY = y;
        wanderDirection = -1;
        wanderTicks = 0;
    }

    /** Velocity step; a mover with a destination (0x400, speed != 0) stops on it and then clears 0x400. */
    public void update() {
        x += velX;
        y += velY;
        if ((flags & 0x400) != 0 && speed != 0) {
            // An overshoot is snapped to the target: from x 10 with velX 2 toward 13, the step to
            // 14 becomes 13.
            if (velX > 0 && x >= targetX || velX < 0 && x <= targetX) {
                x = targetX;
                velX = 0;
            }
            if (velY > 0 && y >= targetY || velY < 0 && y <= targetY) {
                y = targetY;
                velY = 0;
            }
            // 0x400 is cleared only once both axes have arrived.
            if (velX == 0 && velY == 0) {
                flags &= ~0x400;
            }
        }
    }

    /** Own motion: the hero walks under the held keys, followers trail their leader, wanderers roam their box, gravity in mode 2. */
    public void updateMotion() {
        if (paused || stage == null) {
            return;
        }
        if (this == stage.heroUnit) {
            int keys = GameScreen.keyState;
            int pace = Math.max(speed, 1);
            // Key bits are 64 left, 4 right, 1 up and 16 down; left wins over right and up over
            // down. In mode 2 the hero moves only horizontally.
            int dx = (keys & 64) != 0 ? -pace : (keys & 4) != 0 ? pace : 0;
            int dy = mode == 2 ? 0 : (keys & 1) != 0 ? -pace : (keys & 16) != 0 ? pace : 0;
            walk(dx, dy);
        } else if (leader != null) {
            int dx = leader.x - x;
            int dy = leader.y - y;
            int pace = Math.max(Math.max(leader.speed, speed), 1);
            // Followers stand still within 24 px (dx plus dy) of the leader; each axis step is
            // capped at pace.
            if (Math.abs(dx) + Math.abs(dy) > 24) {
                walk(Math.max(-pace, Math.min(pace, dx)), Math.max(-pace, Math.min(pace, dy)));
            } else {
                walk(0, 0);
            }
        } else if ((flags & 0x800) != 0 && active) {
            if (wanderTicks <= 0) {
                wanderDirection = GameUtils.randomBetween(-1, 3);
                wanderTicks = GameUtils.randomBetween(5, 20);
            }
            --wanderTicks;
            // Direction 0 is down, 1 up, 2 left and 3 right; -1 and any other value stand still.
            int dx = wanderDirection == 2 ? -speed : wanderDirection == 3 ? speed : 0;
            int dy = wanderDirection == 0 ? speed : wanderDirection == 1 ? -speed : 0;
            // A step that would leave the box around the origin makes the wanderer stand for the
            // rest of its ticks.
            if (x + dx < originX + bounds[0] || x + dx > originX + bounds[2] || y + dy < originY + bounds[1] || y + dy > originY + bounds[3]) {
                wanderDirection = -1;
                dx = 0;
                dy = 0;
            }
            walk(dx, dy);
        }
        // Only velY changes here; update() applies it. The floor puts the frame's bottom edge on
        // worldHeight.
        if (mode == 2 && gravity != 0) {
            velY += gravity;
            int floor = stage.worldHeight - frameRect[3];
            if (y >= floor) {
                y = floor;
                velY = 0;
            }
        }
    }

    /** Moves by (dx, dy) kept inside the world with the walking pose of that direction; (0, 0) turns a walking pose into standing. */
    private void walk(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            // Walking actions 4-7 become the standing actions 0-3 facing the same way.
            if (animation >= 4 && animation < 8) {
                setAction(animation - 4, false);
            }
            return;
        }
        // Keeps the whole frame rectangle inside the world.
        x = GameUtils.clamp(x + dx, -frameRect[0], stage.worldWidth - frameRect[2]);
        y = GameUtils.clamp(y + dy, -frameRect[1], stage.worldHeight - frameRect[3]);
        // The vertical pose is chosen only when dy is strictly larger; a diagonal tie shows the
        // horizontal pose.
        if (Math.abs(dy) > Math.abs(dx)) {
            setAction(dy > 0 ? 4 : 5, false);
        } else {
            setAction(dx < 0 ? 6 : 7, false);
        }
    }

    /** A new Panel sharing this one's sprite and stage (not owning the sprite), with its state and position, not updating. */
    public Panel copy() {
        // The groups array is shared and bounds is copied. The copy does not own the sprite, so
        // releasing it leaves the image cached.
        Panel c = new Panel(stage);
        c.sprite = sprite;
        c.spriteId = spriteId;
        c.flags = flags;
        c.groups = groups;
        c.layer = layer;
        c.speed = speed;
        c.flipX = flipX;
        c.flipY = flipY;
        c.loop = loop;
        c.drawn = drawn;
        c.active = active;
        c.bounds = new int[]{bounds[0], bounds[1], bounds[2], bounds[3]};
        c.x = x;
        c.y = y;
        c.originX = originX;
        c.originY = originY;
        c.setAction(animation, true);
        return c;
    }

    /** Drops the references; a Panel that owns its Sprite also removes the image from the cache. */
    public void release() {
        // Only the Panel that loaded the sheet removes its image; copies never do.
        if (ownsSprite && sprite != null) {
            GameUtils.removeImageVariant(sprite.imagePath, sprite.group);
        }
        sprite = null;
        stage = null;
        leader = null;
    }
}
