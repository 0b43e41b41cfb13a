/*
 * Extends a fighter with gold, exp and drop data read from a stream, and turns its death into kill
 * counting and squad rewards. readFrom first lets Fighter read its own fields, then reads the
 * monster fields in a fixed order. checkDeath pays out only after Fighter has confirmed the death.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** An enemy fighter with its rewards (block 5 of /d.bin, written by tools/DataGen.java). */
public class Monster extends Fighter
{
    public int goldReward;
    public int expReward;
    public int frontSlotPlus;
    public int frontExpReward;
    public short itemDrops[];
    public short itemDropChances[];
    public short cardDrops[];
    public short cardDropChances[];

    public void readFrom(DataInputStream d)
    {
        // Fighter's fields come first in the record, so this call must run before the reads below.
        super.readFrom(d);
        try
        {
            baseMp = d.readShort();
            baseSpeed = d.readShort();
            goldReward = d.readShort();
            expReward = d.readShort();
            frontSlotPlus = d.readShort();
            frontExpReward = d.readShort();
            // Each drop list is a count followed by interleaved id and chance pairs, so index i of
            // both arrays describes one drop.
            itemDrops = new short[d.readShort()];
            itemDropChances = new short[itemDrops.length];
            for(int i = 0; i < itemDrops.length; i++)
            {
                itemDrops[i] = d.readShort();
                itemDropChances[i] = d.readShort();
            }
            cardDrops = new short[d.readShort()];
            cardDropChances = new short[cardDrops.length];
            for(int i = 0; i < cardDrops.length; i++)
            {
                cardDrops[i] = d.readShort();
                cardDropChances[i] = d.readShort();
            }
        }
        catch(IOException ex) { }
    }

    /** Dies at 0 hp: counts the defeat (Game.killCounts[tier], kind-8 achievements) and pays its exp, gold and drops to the squad. */
    public boolean checkDeath(Fighter killer)
    {
        if(!super.checkDeath(killer))
            return false;
        // A tier outside killCounts is not counted, but the rewards below are still paid.
        if(tier >= 0 && tier < Game.killCounts.length)
            Game.killCounts[tier]++;
        // A killer that is not a PlayerCharacter is passed as null.
        Game.squad.applyBattleRewards(this, killer instanceof PlayerCharacter ? (PlayerCharacter)killer : null);
        return true;
    }
}
