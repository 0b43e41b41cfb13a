/*
 * Reads the encounter table of block 5, keeps the side, monster ids and cells of one encounter,
 * then builds each monster from the monster records that follow the table. The constructor must
 * run first so that prepareBattle places the monsters by the cells from the data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** The monsters of one encounter, read from block 5 of /d.bin (written by tools/DataGen.java). */
public class EnemyArmy extends Army
{
    private int encounterId;

    public EnemyArmy(int encounterId)
    {
        this.encounterId = encounterId;
        // -1 makes Army.prepareBattle place members by slotIndices, which loadUnits fills from the
        // encounter record.
        activeFormation = -1;
    }

    /** Builds the monsters of the encounter on their cells, full and alive; sets faction, slotCount and averageLevel. */
    public void loadUnits()
    {
        byte block[] = GameUtils.loadBlocks("/d.bin", new int[] {5})[0];
        short ids[] = new short[0];
        int monsterStart = 0;
        try
        {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(block));
            int count = d.readShort();
            // Every encounter is read, not only the wanted one, because the monster records start
            // after the last encounter.
            for(int e = 0; e < count; e++)
            {
                int side = d.readShort();
                short monsterIds[] = new short[d.readShort()];
                short cells[] = new short[monsterIds.length];
                for(int i = 0; i < monsterIds.length; i++)
                {
                    monsterIds[i] = d.readShort();
                    cells[i] = d.readShort();
                }
                if(e == encounterId)
                {
                    faction = side;
                    ids = monsterIds;
                    slotIndices = cells;
                }
            }
            monsterStart = block.length - d.available();
        }
        catch(IOException ex) { }
        members = new Fighter[ids.length];
        slotCount = (short)ids.length;
        int levels = 0;
        for(int i = 0; i < ids.length; i++)
        {
            // Each monster gets a fresh stream at monsterStart + 2, past a 2-byte field, and reads
            // records 0..id, keeping the last: ids {2, 0} read three records for the first monster
            // and one for the second.
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(block, monsterStart + 2, block.length - monsterStart - 2));
            Monster m = null;
            for(int k = 0; k <= ids[i]; k++)
            {
                m = new Monster();
                m.readFrom(d);
            }
            m.refreshStats();
            m.restore();
            members[i] = m;
            levels += m.skill;
        }
        averageLevel = ids.length > 0 ? levels / ids.length : 0;
    }
}
