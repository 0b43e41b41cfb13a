/*
 * Keeps the player party's state: gold, two inventories stored as parallel id and count short
 * arrays, the unit roster, and reward totals for the current battle. During a fight, prepareBattle
 * clears the reward totals. applyBattleRewards then adds rolled drops, gold and experience for
 * each defeated monster, and showBattleResults turns those into level-ups, gold and inventory
 * entries plus a summary string. Shop, discard and item-use methods all go through addItem,
 * removeItem, addCard and removeCard, which grow or shrink each pair of arrays together. save and
 * load share one field order, so they must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Squad extends Army {
    /**
     * Running balance, changed by addGold, spendGold, setGold, load and the reward collection in
     * showBattleResults.
     */
    private int gold = 0;
    /**
     * shopItemIds and shopItemCounts are parallel: index i holds an item-table id and how many are
     * held, capped at 99 by addItem. Both arrays are replaced together so their lengths stay
     * equal.
     */
    public short[] shopItemIds;
    public short[] shopItemCounts;
    /**
     * Parallel id and count arrays for equipment-table entries (cards), kept by addCard and
     * removeCard in the same way as the shop item pair.
     */
    public short[] bagItemIds;
    public short[] bagItemCounts;
    /**
     * Gold earned in the current battle. prepareBattle zeroes it and showBattleResults adds it to
     * gold.
     */
    public short pendingGold;
    /**
     * Drops gathered over one battle, with duplicates kept so they can be counted later. They are
     * null after prepareBattle until the first applyBattleRewards call.
     */
    public short[] droppedItemIds;
    public short[] droppedCardIds;
    /**
     * frontSlot indexes Game.frontUnitNames and Game.frontUnitExp; frontExp is the total to credit
     * to that slot.
     */
    public short frontSlot;
    public short frontExp;
    /**
     * Only the first unitCount entries are in the party. Entries after that stay in the array so
     * activateUnit can swap them in.
     */
    public PlayerCharacter[] units;
    public int unitCount;
    /**
     * Text of the last battle's rewards with entries separated by '|', written by
     * showBattleResults.
     */
    public static String rewardSummary;

    public String toString() {
        return "Nhóm chúng tôi";
    }

    /**
     * Sets up a fresh party: three slots mapped to indices 0, 1 and 2, the inventories and
     * formation taken from Game's defaults through cloneShorts, a single unit, and the first
     * formation entry as the active one.
     */
    public void initDefaults(DataInputStream stream) {
        super.selectedIndex = -1;
        super.slotCount = 3;
        super.slotIndices = new short[super.slotCount];
        for (byte index = 0; index < super.slotCount; index++) {
            super.slotIndices[index] = index;
        }
        this.shopItemIds = GameUtils.cloneShorts(Game.defaultShopItemIds);
        this.shopItemCounts = GameUtils.cloneShorts(Game.defaultShopItemCounts);
        this.bagItemIds = GameUtils.cloneShorts(Game.defaultBagItemIds);
        this.bagItemCounts = GameUtils.cloneShorts(Game.defaultBagItemCounts);
        this.unitCount = 1;
        super.formation = GameUtils.cloneShorts(Game.defaultFormation);
        super.activeFormation = super.formation[0];
    }

    /**
     * Integer average of the members' skill values: skills 5, 6 and 8 give 19 / 3 = 6.
     * applyBattleRewards uses this average for its level penalties.
     */
    public void updateAverageLevel() {
        int total = 0;
        for (int i = 0; i < super.members.length; i++) {
            total += ((PlayerCharacter) super.members[i]).skill;
        }
        super.averageLevel = total / super.members.length;
    }

    /**
     * The average is refreshed before the superclass setup runs. The per-battle totals are then
     * cleared so rewards from the previous fight do not carry over.
     */
    public void prepareBattle(int[][] slots, Army foe) {
        updateAverageLevel();
        super.prepareBattle(slots, foe);
        this.pendingGold = 0;
        this.droppedItemIds = null;
        this.droppedCardIds = null;
        this.frontSlot = 0;
        this.frontExp = 0;
    }

    public void addGold(int amount) {
        gold += amount;
    }

    /**
     * While gold is short, calls Game.buyService(1) again and again, stopping when it returns
     * false or the balance covers the price. Gold is deducted only if it finally covers the
     * amount, so a false result means nothing was taken.
     */
    public boolean spendGold(int amount) {
        boolean paid = false;
        if (gold < amount) {
            GameMenu.showMessageTimed("Ít hơn tiền bạc của bạn!", 10);
        }
        while (gold < amount && Game.buyService(1)) {
            if (gold < amount) {
                GameMenu.showMessageTimed("Tiền hoặc thiếu!", 10);
            }
        }
        if (gold >= amount) {
            gold -= amount;
            paid = true;
        }
        return paid;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    /**
     * Called once per defeated monster. Appends rolled drops to the running lists, adds penalised
     * gold to pendingGold, and splits penalised experience between the killer and the living
     * active units.
     */
    public void applyBattleRewards(Monster monster, PlayerCharacter killer) {
        if (droppedItemIds == null) {
            droppedItemIds = new short[0];
        }
        // The buffer is sized for every drop succeeding. Only the filled prefix is copied back, so
        // droppedItemIds ends exactly itemCount long.
        short[] items = new short[droppedItemIds.length + monster.itemDrops.length];
        GameUtils.copyArray(droppedItemIds, 0, items, 0, droppedItemIds.length);
        short newItems = 0;
        for (int i = 0; i < monster.itemDrops.length; i++) {
            // Each drop rolls on its own, and the entry is kept when the roll is below its chance
            // value.
            if (GameUtils.randomUpTo(99) < monster.itemDropChances[i]) {
                items[droppedItemIds.length + newItems] = monster.itemDrops[i];
                newItems++;
            }
        }
        int itemCount = droppedItemIds.length + newItems;
        droppedItemIds = new short[itemCount];
        GameUtils.copyArray(items, 0, droppedItemIds, 0, itemCount);
        if (droppedCardIds == null) {
            droppedCardIds = new short[0];
        }
        short[] cards = new short[droppedCardIds.length + monster.cardDrops.length];
        GameUtils.copyArray(droppedCardIds, 0, cards, 0, droppedCardIds.length);
        short newCards = 0;
        for (int i = 0; i < monster.cardDrops.length; i++) {
            if (GameUtils.randomUpTo(99) < monster.cardDropChances[i]) {
                cards[droppedCardIds.length + newCards] = monster.cardDrops[i];
                newCards++;
            }
        }
        int cardCount = droppedCardIds.length + newCards;
        droppedCardIds = new short[cardCount];
        GameUtils.copyArray(cards, 0, droppedCardIds, 0, cardCount);
        int earnedGold = monster.goldReward;
        // Gold penalty when the party outlevels the monster. With goldReward 50, averageLevel 12,
        // skill 10 and levelPenaltyRate 20, the penalty is 50*2*20/100 = 20, leaving 30 before
        // goldMultiplier.
        if (super.averageLevel > monster.skill) {
            earnedGold -= (monster.goldReward * (super.averageLevel - monster.skill) * Game.levelPenaltyRate) / 100;
        }
        pendingGold += earnedGold * Game.goldMultiplier;
        // frontSlotPlus is one-based, with 0 meaning no front credit; a value of 3 selects index
        // 2. The latest such monster sets the slot, while frontExp keeps summing.
        if (monster.frontSlotPlus > 0) {
            frontSlot = (short)(monster.frontSlotPlus - 1);
            frontExp += monster.frontExpReward;
        }
        PlayerCharacter[] activeUnits = getAvailableUnits(true);
        int exp = monster.expReward * Game.expBoost;
        // The same penalty applies to experience. If it brings exp to zero or below, monster.skill
        // + 10 is used instead, so skill 4 gives 14.
        if (super.averageLevel > monster.skill) {
            exp -= (exp * (super.averageLevel - monster.skill) * Game.levelPenaltyRate) / 100;
            if (exp <= 0) {
                exp = monster.skill + 10;
            }
        }
        // The killer first takes leaderExpRate percent: 25 of 100 at rate 25. The remaining 75 is
        // split evenly over the living units, which includes the killer again if it is alive.
        // Integer division drops any remainder.
        if (killer != null) {
            int share = (exp * Game.leaderExpRate) / 100;
            killer.battleExp += share;
            exp -= share;
        }
        int each = exp / activeUnits.length;
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i].battleExp += each;
        }
    }

    /**
     * Run after the battle. Shows each unit's gained exp, credits the front exp, applies level-ups
     * and clears battleExp, then moves gold and drops into the inventory and builds rewardSummary.
     * Null lists become empty so a battle with no applyBattleRewards call still works.
     */
    public void showBattleResults() {
        if (droppedCardIds == null) {
            droppedCardIds = new short[0];
        }
        if (droppedItemIds == null) {
            droppedItemIds = new short[0];
        }
        PlayerCharacter[] activeUnits = getAvailableUnits(true);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < activeUnits.length; i++) {
            buffer.append(activeUnits[i].name);
            buffer.append("Là:");
            buffer.append(activeUnits[i].battleExp);
            buffer.append('|');
        }
        GameMenu.showListDialog("Có được kinh nghiệm trận chiến", buffer.toString(), false);
        GameMenu.drawFrames(1);
        if (frontExp > 0) {
            buffer.delete(0, buffer.length());
            buffer.append(Game.frontUnitNames[frontSlot]);
            buffer.append(": ");
            buffer.append(frontExp);
            // The front experience is added to the global table here, while its dialog text is
            // being built.
            Game.frontUnitExp[frontSlot] += frontExp;
            GameMenu.showListDialog("Chiến đấu đang đứng", buffer.toString(), false);
            GameMenu.drawFrames(1);
        }
        // battleExp is zeroed right after levelUp so the next battle starts from nothing.
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i].levelUp(activeUnits[i].battleExp, true);
            activeUnits[i].battleExp = 0;
        }
        StringBuffer summary = new StringBuffer();
        // A negative pendingGold is raised to 1 before the payout check.
        if (pendingGold < 0) {
            pendingGold = 1;
        }
        if (pendingGold > 0) {
            gold += pendingGold;
            summary.append("Nhận tiền:");
            summary.append(pendingGold);
            summary.append('|');
        }
        // The counting loop treats the true result as the ids to report and the false result as
        // every drop, counting matches. For example, drops 7, 3, 7 count 2 for id 7 and 1 for id
        // 3.
        short[] allCards = GameUtils.sortShorts(droppedCardIds, false);
        short[] uniqueCards = GameUtils.sortShorts(droppedCardIds, true);
        short[] cardCounts = new short[uniqueCards.length];
        for (int i = 0; i < allCards.length; i++) {
            for (int j = 0; j < uniqueCards.length; j++) {
                if (allCards[i] == uniqueCards[j]) {
                    cardCounts[j]++;
                }
            }
        }
        for (int i = 0; i < uniqueCards.length; i++) {
            summary.append("Là:");
            summary.append(ItemDataLoader.equipmentStrings[uniqueCards[i]][0]);
            summary.append('X');
            summary.append(cardCounts[i]);
            summary.append('|');
            // Each reported card is added once with its whole count, so addCard's 99 cap applies
            // to the total.
            addCard(uniqueCards[i], cardCounts[i]);
        }
        short[] allItems = GameUtils.sortShorts(droppedItemIds, false);
        short[] uniqueItems = GameUtils.sortShorts(droppedItemIds, true);
        short[] itemCounts = new short[uniqueItems.length];
        for (int i = 0; i < allItems.length; i++) {
            for (int j = 0; j < uniqueItems.length; j++) {
                if (allItems[i] == uniqueItems[j]) {
                    itemCounts[j]++;
                }
            }
        }
        for (int i = 0; i < uniqueItems.length; i++) {
            summary.append("Là:");
            summary.append(ItemDataLoader.itemStrings[uniqueItems[i]][0]);
            summary.append('X');
            summary.append(itemCounts[i]);
            summary.append('|');
            addItem(uniqueItems[i], itemCounts[i]);
        }
        // When nothing was earned or dropped, a fixed 5 gold is granted so the summary is never
        // empty.
        if (summary.length() <= 0) {
            gold += 5;
            summary.append("Nhận tiền:5");
        }
        Squad.rewardSummary = summary.toString();
        GameMenu.drawFrames(1);
    }

    /**
     * Returns the first unitCount entries of Game.squad.units in order, whether or not they are
     * active or alive.
     */
    public PlayerCharacter[] getFrontUnits() {
        PlayerCharacter[] front = new PlayerCharacter[Game.squad.unitCount];
        for (int i = 0; i < front.length; i++) {
            front[i] = Game.squad.units[i];
        }
        return front;
    }

    /**
     * Keeps party units flagged isActive and, when aliveOnly is set, also alive. As a side effect
     * it sets slotCount to the result length on every call, including calls made from the reward
     * code.
     */
    public PlayerCharacter[] getAvailableUnits(boolean aliveOnly) {
        Vector vector = new Vector(3);
        for (int i = 0; i < unitCount; i++) {
            if (Game.squad.units[i].isActive && (!aliveOnly || Game.squad.units[i].alive)) {
                vector.addElement(Game.squad.units[i]);
            }
        }
        PlayerCharacter[] available = new PlayerCharacter[vector.size()];
        vector.copyInto(available);
        super.slotCount = (short) available.length;
        return available;
    }

    /**
     * Members include fallen units, because aliveOnly is false here.
     */
    public void refreshRoster() {
        super.members = getAvailableUnits(false);
    }

    /**
     * Candidates are members that have not acted and can act for kind. Returns null without
     * prompting when none qualify; otherwise the player picks one, and null comes back if the pick
     * is cancelled.
     */
    public Fighter chooseActor(int kind) {
        Vector vector = new Vector(3);
        for (int i = 0; i < super.members.length; i++) {
            if (!super.members[i].acted && super.members[i].canAct(kind)) {
                vector.addElement(super.members[i]);
            }
        }
        if (vector.size() <= 0) {
            return null;
        }
        BattleScreen.setTip("Chọn shot ký tự");
        Fighter[] fighters = new Fighter[vector.size()];
        vector.copyInto(fighters);
        Fighter[] chosen = GameMenu.selectTargets(null, fighters, 1, false);
        if (chosen == null || chosen.length <= 0) {
            return null;
        }
        return chosen[0];
    }

    /**
     * Equipment-table items go to the card arrays; any other table goes to the shop item arrays.
     */
    public void discardItem(Item item, int count) {
        if (item.table == ItemDataLoader.equipmentTable) {
            removeCard(item.id, count);
        } else {
            removeItem(item.id, count);
        }
    }

    /**
     * Ignores non-positive counts and out-of-range ids. The obtained total and the stage trigger
     * are updated before stacking, so they rise even when the stack is already at 99.
     */
    public void addItem(int itemId, int count) {
        if (count <= 0 || itemId < 0 || itemId >= ItemDataLoader.itemCount) {
            return;
        }
        Game.itemsObtained[itemId] += count;
        Game.stage.triggerByNineKindItems();
        // An existing stack is increased and then clamped to 0..99, so 95 + 10 becomes 99 and the
        // extra 6 are lost.
        for (int i = 0; i < shopItemIds.length; i++) {
            if (itemId == shopItemIds[i]) {
                shopItemCounts[i] += count;
                shopItemCounts[i] = (short) GameUtils.clamp(shopItemCounts[i], 0, 99);
                return;
            }
        }
        // A new id grows both arrays by one and appends the id with its clamped count, so ids stay
        // in order of first arrival.
        short[] newIds = new short[shopItemIds.length + 1];
        short[] newCounts = new short[newIds.length];
        GameUtils.copyArray(shopItemCounts, 0, newCounts, 0, shopItemCounts.length);
        newCounts[newIds.length - 1] = (short) count;
        newCounts[newIds.length - 1] = (short) GameUtils.clamp(newCounts[newIds.length - 1], 0, 99);
        GameUtils.copyArray(shopItemIds, 0, newIds, 0, shopItemIds.length);
        newIds[newIds.length - 1] = (short) itemId;
        shopItemIds = newIds;
        shopItemCounts = newCounts;
    }

    /**
     * An id not held does nothing. When the count reaches zero or below, later entries shift left
     * by one and both arrays are trimmed by one, keeping ids and counts aligned.
     */
    public void removeItem(int itemId, int count) {
        if (count <= 0 || itemId < 0 || itemId >= ItemDataLoader.itemCount) {
            return;
        }
        for (int i = 0; i < shopItemIds.length; i++) {
            if (itemId == shopItemIds[i]) {
                shopItemCounts[i] -= count;
                if (shopItemCounts[i] <= 0) {
                    for (int j = i; j < shopItemIds.length - 1; j++) {
                        shopItemIds[j] = shopItemIds[j + 1];
                        shopItemCounts[j] = shopItemCounts[j + 1];
                    }
                    short[] newIds = new short[shopItemIds.length - 1];
                    short[] newCounts = new short[newIds.length];
                    GameUtils.copyArray(shopItemCounts, 0, newCounts, 0, newCounts.length);
                    GameUtils.copyArray(shopItemIds, 0, newIds, 0, newIds.length);
                    shopItemCounts = newCounts;
                    shopItemIds = newIds;
                }
                return;
            }
        }
    }

    /**
     * Same as addItem, but for equipment ids bounded by equipmentCount and stored in the bag
     * arrays.
     */
    public void addCard(int cardId, int count) {
        if (count <= 0 || cardId < 0 || cardId >= ItemDataLoader.equipmentCount) {
            return;
        }
        Game.cardsObtained[cardId] += count;
        Game.stage.triggerByNineKindCards();
        for (int i = 0; i < bagItemIds.length; i++) {
            if (cardId == bagItemIds[i]) {
                bagItemCounts[i] += count;
                bagItemCounts[i] = (short) GameUtils.clamp(bagItemCounts[i], 0, 99);
                return;
            }
        }
        short[] newIds = new short[bagItemIds.length + 1];
        short[] newCounts = new short[newIds.length];
        GameUtils.copyArray(bagItemCounts, 0, newCounts, 0, bagItemCounts.length);
        newCounts[newIds.length - 1] = (short) count;
        newCounts[newIds.length - 1] = (short) GameUtils.clamp(newCounts[newIds.length - 1], 0, 99);
        GameUtils.copyArray(bagItemIds, 0, newIds, 0, bagItemIds.length);
        newIds[newIds.length - 1] = (short) cardId;
        bagItemIds = newIds;
        bagItemCounts = newCounts;
    }

    /**
     * Card counterpart of removeItem; the same shift-and-trim keeps bagItemIds and bagItemCounts
     * aligned.
     */
    public void removeCard(short cardId, int count) {
        if (count <= 0 || cardId < 0 || cardId >= ItemDataLoader.equipmentCount) {
            return;
        }
        for (int i = 0; i < bagItemIds.length; i++) {
            if (cardId == bagItemIds[i]) {
                bagItemCounts[i] -= count;
                if (bagItemCounts[i] <= 0) {
                    for (int j = i; j < bagItemIds.length - 1; j++) {
                        bagItemIds[j] = bagItemIds[j + 1];
                        bagItemCounts[j] = bagItemCounts[j + 1];
                    }
                    short[] newIds = new short[bagItemIds.length - 1];
                    short[] newCounts = new short[newIds.length];
                    GameUtils.copyArray(bagItemCounts, 0, newCounts, 0, newCounts.length);
                    GameUtils.copyArray(bagItemIds, 0, newIds, 0, newIds.length);
                    bagItemCounts = newCounts;
                    bagItemIds = newIds;
                }
                return;
            }
        }
    }

    /**
     * kind 0 searches the bag (cards) and kind 1 the shop items. Any other kind, or an id not
     * held, returns 0.
     */
    public int getCount(int kind, int id) {
        if (kind == 0) {
            for (int i = 0; i < bagItemIds.length; i++) {
                if (bagItemIds[i] == id) {
                    return bagItemCounts[i];
                }
            }
        } else if (kind == 1) {
            for (int i = 0; i < shopItemIds.length; i++) {
                if (shopItemIds[i] == id) {
                    return shopItemCounts[i];
                }
            }
        }
        return 0;
    }

    /**
     * Selling returns the owned count; buying returns the room left under the 99 cap, so 40 owned
     * gives 59. An id not held counts as 0 owned, allowing 99 to be bought and 0 to be sold.
     */
    public int getMaxTradeCount(int itemId, int kind, boolean sell) {
        short owned = 0;
        switch (kind) {
            case 0:
                for (int i = 0; i < bagItemIds.length; i++) {
                    if (itemId != bagItemIds[i]) {
                        continue;
                    }
                    owned = bagItemCounts[i];
                    return sell ? (int) owned : 99 - owned;
                }
                return sell ? (int) owned : 99 - owned;
            case 1:
                for (int i = 0; i < shopItemIds.length; i++) {
                    if (itemId != shopItemIds[i]) {
                        continue;
                    }
                    owned = shopItemCounts[i];
                    return sell ? (int) owned : 99 - owned;
                }
                return sell ? (int) owned : 99 - owned;
        }
        return sell ? (int) owned : 99 - owned;
    }

    /**
     * Selling pays maxStack per unit, while buying costs price / priceDivisor, so price 300 with
     * divisor 3 costs 100 each. Table 0 is treated as cards and other tables as items. When
     * spendGold fails, buying returns false with the inventory unchanged.
     */
    public boolean tradeItem(Item item, boolean sell, int count) {
        int unitPrice = sell ? (int) item.maxStack : item.price / Game.priceDivisor;
        byte kind = item.table;
        Squad team = Game.squad;
        if (sell) {
            team.addGold(unitPrice * count);
            if (kind == 0) {
                team.removeCard(item.id, count);
            } else {
                team.removeItem(item.id, count);
            }
            GameMenu.showMessageTimed(new StringBuffer().append("Bán#ff0000").append(item.name).append("#0000ff").append(count).append("@ A!|Get#0000ff").append(unitPrice * count).append("@ Tiền!").toString(), 10);
        } else {
            if (!team.spendGold(unitPrice * count)) {
                return false;
            }
            if (kind == 0) {
                team.addCard(item.id, count);
            } else {
                team.addItem(item.id, count);
            }
            GameMenu.showMessageTimed(new StringBuffer().append("Get#ff0000").append(item.name).append("#0000ff").append(count).append("@ A!").toString(), 10);
        }
        return true;
    }

    /**
     * Layout: shop length then id/count pairs, bag length then pairs, gold as an int, unitCount as
     * a byte, every unit's tier byte, every unit's state, formation length and entries, then
     * activeFormation. Write errors are caught and ignored here.
     */
    public void save(DataOutputStream stream) {
        try {
            stream.writeShort(shopItemIds.length);
            for (int i = 0; i < shopItemIds.length; i++) {
                stream.writeShort(shopItemIds[i]);
                stream.writeShort(shopItemCounts[i]);
            }
            stream.writeShort(bagItemIds.length);
            for (int i = 0; i < bagItemIds.length; i++) {
                stream.writeShort(bagItemIds[i]);
                stream.writeShort(bagItemCounts[i]);
            }
            stream.writeInt(gold);
            stream.writeByte(unitCount);
            for (int i = 0; i < units.length; i++) {
                stream.writeByte(units[i].tier);
            }
            for (int i = 0; i < units.length; i++) {
                units[i].writeState(stream);
            }
            stream.writeShort(formation.length);
            for (int i = 0; i < formation.length; i++) {
                stream.writeShort(formation[i]);
            }
            stream.writeShort(activeFormation);
        } catch (IOException ioException) {
        }
    }

    /**
     * Reads the save layout back, always for three units. Each unit is looked up by its tier byte
     * in Game.heroes, so saved tiers must be valid indices there. Read errors are rethrown to the
     * caller.
     */
    public void load(DataInputStream stream) throws IOException {
        try {
            shopItemIds = new short[stream.readShort()];
            shopItemCounts = new short[shopItemIds.length];
            for (int i = 0; i < shopItemIds.length; i++) {
                shopItemIds[i] = stream.readShort();
                shopItemCounts[i] = stream.readShort();
            }
            bagItemIds = new short[stream.readShort()];
            bagItemCounts = new short[bagItemIds.length];
            for (int i = 0; i < bagItemIds.length; i++) {
                bagItemIds[i] = stream.readShort();
                bagItemCounts[i] = stream.readShort();
            }
            gold = stream.readInt();
            unitCount = stream.readByte();
            short[] heroIndices = new short[3];
            for (int i = 0; i < heroIndices.length; i++) {
                heroIndices[i] = stream.readByte();
            }
            units = new PlayerCharacter[3];
            for (int i = 0; i < units.length; i++) {
                units[i] = Game.heroes[heroIndices[i]];
                units[i].readCompactState(stream);
            }
            formation = new short[stream.readShort()];
            for (int i = 0; i < formation.length; i++) {
                formation[i] = stream.readShort();
            }
            activeFormation = stream.readShort();
        } catch (IOException ioException) {
            throw ioException;
        }
    }

    /**
     * Returns at once if a unit of this tier is already in the party. Otherwise, if the unit at
     * position unitCount has a different tier, it searches the later entries for the tier and
     * swaps that unit into position unitCount; index starts as the tier value. The party then
     * grows by one.
     */
    public void activateUnit(int tier) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].tier == tier) {
                return;
            }
        }
        int index = tier;
        if (tier != units[unitCount].tier) {
            for (int i = unitCount; i < units.length; i++) {
                if (tier == units[i].tier) {
                    index = (byte) i;
                    break;
                }
            }
            PlayerCharacter temp = units[unitCount];
            units[unitCount] = units[index];
            units[index] = temp;
        }
        unitCount++;
        // The hero is flagged active when three or fewer in-party units are active, and inactive
        // otherwise.
        if (getAvailableUnits(false).length <= 3) {
            Game.heroes[tier].isActive = true;
        } else {
            Game.heroes[tier].isActive = false;
        }
    }

    /**
     * Shifts later party members left and parks the removed unit at the old last party position.
     * After the decrement that is just outside the party, where activateUnit can find it again.
     * members is then rebuilt.
     */
    public void removeUnit(int tier) {
        int index = indexOfUnit(tier);
        if (index < 0) {
            return;
        }
        PlayerCharacter removed = units[index];
        for (int j = index; j < unitCount - 1; j++) {
            units[j] = units[j + 1];
        }
        units[unitCount - 1] = removed;
        unitCount--;
        refreshRoster();
    }

    /**
     * Searches only the party prefix and returns -1 when the tier is absent.
     */
    public int indexOfUnit(int tier) {
        int found = -1;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].tier == tier) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Lists, in recipe order, bag equipment that is the first entry of a forge recipe, with
     * ownedCount taken from the bag. A base shared by several recipes appears once per recipe.
     */
    public Item[] getForgeBases() {
        Vector vector = new Vector();
        for (int i = 0; i < Game.forgeRecipes.length; i++) {
            int itemId = Game.forgeRecipes[i][0];
            int slot = GameUtils.indexOfShort(itemId, bagItemIds);
            if (slot >= 0) {
                Item item = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, itemId);
                item.ownedCount = bagItemCounts[slot];
                vector.addElement(item);
            }
        }
        return ItemDataLoader.toItemArray(vector);
    }

    /**
     * Bag equipment whose type byte is in kinds, in bag order, with owned counts attached.
     */
    public Item[] getBagItemsByKind(int[] kinds) {
        Vector vector = new Vector();
        for (int i = 0; i < bagItemIds.length; i++) {
            if (GameUtils.containsInt((short) ItemDataLoader.getTypeByte(ItemDataLoader.equipmentTable, bagItemIds[i]), kinds)) {
                Item item = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, bagItemIds[i]);
                item.ownedCount = bagItemCounts[i];
                vector.addElement(item);
            }
        }
        return ItemDataLoader.toItemArray(vector);
    }

    /**
     * Shop items filtered by type byte. Items of type 0 or 2 flagged hiddenFromShop are left out
     * unless includeHidden is set.
     */
    public Item[] getShopItemsByKind(int[] kinds, boolean includeHidden) {
        Vector vector = new Vector();
        for (int i = 0; i < shopItemIds.length; i++) {
            if (GameUtils.containsInt(ItemDataLoader.getTypeByte(ItemDataLoader.itemTable, shopItemIds[i]), kinds)) {
                Item item = ItemDataLoader.getItem(ItemDataLoader.itemTable, shopItemIds[i]);
                if (includeHidden || ((item.type != 0 && item.type != 2) || !item.hiddenFromShop)) {
                    item.ownedCount = shopItemCounts[i];
                    vector.addElement(item);
                }
            }
        }
        return ItemDataLoader.toItemArray(vector);
    }

    /**
     * effectTarget 2 targets every front unit; otherwise the player picks one hero, and cancelling
     * returns false. HP and MP are recorded before applying so showGrowth can show the change. One
     * item is used up if the effect applied to at least one target; if not, the first target's
     * failReason is shown and nothing is used.
     */
    public boolean useItemInBattle(Item item) {
        PlayerCharacter[] targets = null;
        if (item.effectTarget == 2) {
            targets = Game.squad.getFrontUnits();
        } else {
            PlayerCharacter hero = GameMenu.selectHero();
            if (hero != null) {
                targets = new PlayerCharacter[]{hero};
            }
        }
        if (targets != null && targets.length > 0) {
            int[] hps = new int[targets.length];
            int[] mps = new int[targets.length];
            int applied = 0;
            for (int i = 0; i < targets.length; i++) {
                hps[i] = targets[i].hp;
                mps[i] = targets[i].mp;
                if (targets[i].applyItemEffect(item)) {
                    applied = 1;
                }
            }
            if (applied == 0) {
                GameMenu.showMessageTimed(targets[0].failReason, -1);
                return false;
            }
            GameMenu.showGrowth(targets, hps, mps);
            Game.squad.removeItem(item.id, 1);
            return true;
        }
        return false;
    }

    /**
     * Nothing is used up when no hero is picked or the effect fails. After any attempt on a hero,
     * that hero's failReason text is shown, whether the effect worked or not.
     */
    public boolean useSingleUnitItem(Item item) {
        PlayerCharacter hero = GameMenu.selectHero();
        if (hero == null) {
            return false;
        }
        if (!hero.applyItemEffect(item)) {
            GameMenu.showMessageTimed(hero.failReason, -1);
            return false;
        }
        GameMenu.showMessageTimed(hero.failReason, -1);
        Game.squad.removeItem(item.id, 1);
        return true;
    }
}
