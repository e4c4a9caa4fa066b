import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Battles: a wandering monster touched on the first map and the scripted fight at the rank-2 NPC, each
 * command of the battle wheel, the battle shop, a win and a loss. Outcomes are random, so the checks follow the
 * rules from whatever the dice gave; the loss is played solo against two enemies, which the hero cannot outlast.
 */
public class BattleTest extends GameTestBase {

    static BattleScreen battle() {
        return GameCanvas.game.state;
    }

    /** Walks n tiles; stops early when a monster starts a battle. */
    static void walkUntilBattle(int key, int n) throws InterruptedException {
        for (int i = 0; i < n && GameCanvas.screenState == 7; i++) {
            int x = GameWorld.npcs[0].tileX, y = GameWorld.npcs[0].tileY;
            press(key);
            waitFor("a step", () -> GameWorld.npcs[0].tileX != x || GameWorld.npcs[0].tileY != y
                    || GameCanvas.screenState != 7);
        }
    }

    /** Walks along row 11 of the first map into the patrolling monster's path and waits for its battle. */
    static void meetTheMonster() throws InterruptedException {
        walkUntilBattle(-2, 11 - (GameWorld.npcs[0].tileY - 15) / 16);
        walkUntilBattle(-4, 11 - col());
        waitFor("the monster's battle", () -> GameCanvas.screenState == 22);
    }

    /** Waits for a hero's command wheel. */
    static void commandWheel() throws InterruptedException {
        waitFor("the command wheel", () -> GameCanvas.screenState == 22 && BattleScreen.phase == 2);
    }

    /** Turns the wheel (0 attack, 1 skills, 2 items, 3 shop, 4 flee) to the entry and chooses it. */
    static void command(int entry) throws InterruptedException {
        commandWheel();
        while (BattleScreen.cursor != entry) {
            int c = BattleScreen.cursor;
            press(entry > 2 ? -2 : -1);
            waitFor("the wheel", () -> BattleScreen.cursor != c);
        }
        press(-5);
    }

    /** Waits until a hero may act, the result shows or the battle is over. */
    static void nextTurn() throws InterruptedException {
        waitFor("a hero's turn", () -> GameCanvas.screenState != 22 || BattleScreen.phase == 2 || BattleScreen.phase == 11);
    }

    /** Every hero attacks the first enemy still standing; the result panels are passed with OK. Ends on the map or at game over. */
    static void fightToTheEnd() throws InterruptedException {
        while (GameCanvas.screenState == 22) {
            nextTurn();
            if (GameCanvas.screenState != 22) {
                break;
            }
            if (BattleScreen.phase == 11) {
                press(-5);
            } else {
                command(0);
                press(-5);
            }
        }
        waitFor("the map or game over", () -> GameCanvas.screenState == 7 || GameCanvas.screenState == 8);
    }

    static int count(Vector list) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            n += ((byte[]) list.elementAt(i))[0];
        }
        return n;
    }

    static ShopItem actor() {
        return battle().heroes[battle().actorIndex];
    }

    @Test
    public void aWonMonsterBattlePaysGoldExperienceAndLootLevelsUpAndReturnsToTheMap() throws Exception {
        newGameWithGift();
        meetTheMonster();
        int x = GameWorld.npcs[0].tileX, y = GameWorld.npcs[0].tileY;
        ShopItem[] enemies = battle().enemies;
        assertTrue(enemies.length >= 2 && enemies.length <= 3);
        int gold = GameWorld.gold, loot = count(GameWorld.equipList), pay = 0, exp = 0;
        for (ShopItem e : enemies) {
            assertTrue(e.name.equals("山贼") || e.name.equals("野狼"));
            pay += e.spiritCost;
            exp += e.exp;
        }
        while (BattleScreen.phase != 11) {
            nextTurn();
            assertEquals(22, GameCanvas.screenState);
            if (BattleScreen.phase == 2) {
                command(0);
                press(-5);
            }
        }
        assertTrue("the party of three wins", battle().heroes[0].hp + battle().heroes[1].hp + battle().heroes[2].hp > 0);
        frames(3);
        String[] result = battle().messageLines;
        assertEquals("战斗胜利", result[0]);
        assertEquals("获得经验" + exp + "点", result[1]);
        assertEquals("获得金钱" + pay + "两", result[2]);
        assertEquals(gold + pay, GameWorld.gold);
        int drops = result.length == 5 ? 2 : result.length == 4 ? result[3].charAt(result[3].length() - 1) - '0' : 0;
        assertEquals(loot + drops, count(GameWorld.equipList));
        // Each standing hero gets the whole experience and climbs while it covers calcCost(level), refilled each time.
        boolean[] standing = new boolean[3];
        for (int i = 0; i < 3; i++) {
            standing[i] = battle().heroes[i].hp > 0;
        }
        press(-5);
        waitFor("the level-up panels", () -> BattleScreen.cursor > 0 && battle().messageLines != null
                && battle().messageLines[0].endsWith("级"));
        int first = standing[0] ? 0 : standing[1] ? 1 : 2;
        assertEquals(battle().heroes[first].name + "升到2级", battle().messageLines[0]);
        fightToTheEnd();
        assertEquals(7, GameCanvas.screenState);
        for (int i = 0; i < 3; i++) {
            ShopItem hero = GameWorld.players[i];
            int level = 1, left = standing[i] ? exp : 0;
            while (left >= GameWorld.calcCost(level)) {
                left -= GameWorld.calcCost(level++);
            }
            assertEquals(level, hero.level);
            assertEquals(left, hero.exp);
        }
        ShopItem yunfei = GameWorld.players[0];
        assertEquals(120 + 20 * (yunfei.level - 1), yunfei.maxHp);
        assertEquals(20 + 10 * (yunfei.level - 1), yunfei.attack);
        if (standing[0]) {
            assertEquals(yunfei.maxHp, yunfei.hp);
        }
        // Back where the monster was met, out of battle mode, the monster resting.
        assertEquals(x, GameWorld.npcs[0].tileX);
        assertEquals(y, GameWorld.npcs[0].tileY);
        assertEquals(0, Camera.currentMap);
        assertFalse(GameWorld.loading);
    }

    @Test
    public void aLostMonsterBattleEndsTheGameAndAnyKeyGoesToTheTitle() throws Exception {
        for (int attempt = 0; ; attempt++) {
            assertTrue("a battle against two enemies within ten tries", attempt < 10);
            newGame();
            meetTheMonster();
            assertEquals(1, battle().heroes.length);
            if (battle().enemies.length == 2) {
                break;
            }
            // One enemy: the solo hero would win, so he flees (a failed try says so) and tries a new game.
            while (GameCanvas.screenState == 22) {
                nextTurn();
                if (BattleScreen.phase == 11) {
                    press(-5);
                } else if (BattleScreen.phase == 2) {
                    command(4);
                    waitFor("the flight", () -> GameCanvas.screenState != 22 || BattleScreen.phase != 5);
                    if (GameCanvas.screenState == 22) {
                        assertEquals("逃跑失败！", GameCanvas.menu[0]);
                    }
                }
            }
            waitFor("the map or game over", () -> GameCanvas.screenState == 7 || GameCanvas.screenState == 8);
        }
        // Two enemies: striking them by turns leaves both standing while they hit twice a round.
        for (int turn = 0; GameCanvas.screenState == 22; turn++) {
            nextTurn();
            if (BattleScreen.phase == 2) {
                command(0);
                if (turn % 2 == 1) {
                    press(-2);
                }
                press(-5);
            } else {
                assertFalse("the hero outlasted both", BattleScreen.phase == 11 && battle().heroes[0].hp > 0);
                frames(1);
            }
        }
        waitFor("game over", () -> GameCanvas.screenState == 8);
        assertEquals(0, battle().heroes[0].hp);
        assertEquals(0, BattleScreen.battleResult);
        press(-3);
        waitFor("the title menu", () -> GameCanvas.screenState == 2);
    }

    @Test
    public void theScriptedBossBattleRefusesFleeingFightsOnAutoAndItsOutcomeDrivesTheScript() throws Exception {
        newGameWithGift();
        walk(-2, 2);
        walk(-4, 14);
        press(-4);
        waitFor("the second map", () -> GameCanvas.screenState == 7 && Camera.currentMap == 1);
        frames(5);
        walk(-1, 2);
        walk(-4, 11);
        press(-1);
        press(-5);
        assertEquals(10, GameCanvas.screenState);
        // The boss's words, then ops 20 and 21: the scenes on the way into the battle.
        StringBuffer states = new StringBuffer();
        Thread sampler = new Thread(() -> {
            for (int last = -99; GameCanvas.screenState != 22; ) {
                if (GameCanvas.screenState != last) {
                    last = GameCanvas.screenState;
                    states.append(" ").append(last);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sampler.setDaemon(true);
        sampler.start();
        for (int i = 0; i < 10 && GameCanvas.screenState == 10; i++) {
            press(-5);
        }
        sampler.join(20000);
        assertTrue(states.toString(), states.toString().endsWith(" 23 41"));
        assertEquals("牛二虎", battle().enemies[0].name);
        assertEquals("山贼", battle().enemies[1].name);
        assertEquals(400, battle().enemies[0].maxHp);
        assertTrue(BattleScreen.bossMode);
        command(4);
        assertEquals("BOSS战斗不可逃跑", GameCanvas.menu[0]);
        assertEquals(2, BattleScreen.phase);
        // n: the heroes attack on their own, the wheel waits for no key.
        press(110);
        assertTrue(BattleScreen.autoMode);
        for (int i = 0; i < 600 && GameCanvas.screenState == 22; i++) {
            frames(10);
            if (BattleScreen.phase == 11) {
                press(-5);
            }
        }
        // Back on the map, where the script goes on with the boss's words.
        waitFor("the boss's words", () -> GameCanvas.screenState == 10);
        int result = BattleScreen.battleResult;
        if (result == 0) {
            // A lost boss battle is no game over: the party is refilled on the map.
            for (ShopItem hero : GameWorld.players) {
                assertEquals(hero.maxHp, hero.hp);
            }
        }
        for (int i = 0; i < 20 && GameCanvas.screenState != 7; i++) {
            if (GameCanvas.screenState == 10) {
                press(-5);
            } else {
                frames(2);
            }
        }
        frames(20);
        assertEquals(7, GameCanvas.screenState);
        if (result == 1) {
            // isWin: the boss gives up, quest 6 is done and 7 given.
            assertEquals(2, ScriptLoader.scriptFlags[1]);
            assertArrayEquals(new byte[] {7}, GameWorld.gainedA);
            assertArrayEquals(new byte[] {6}, GameWorld.gainedB);
        } else {
            assertEquals(0, result);
            assertEquals(1, ScriptLoader.scriptFlags[1]);
            assertArrayEquals(new byte[] {6}, GameWorld.gainedA);
        }
    }

    @Test
    public void theBattleShopSellsAtTwoAndAHalfTimesThePriceAndABoughtRemedyIsUsedUp() throws Exception {
        newGameWithGift();
        meetTheMonster();
        // With the bag still empty, confirming on the item page does nothing (even after the skill page was open).
        commandWheel();
        while (battle().actorIndex != 0) {
            command(0);
            press(-5);
            commandWheel();
        }
        command(1);
        assertTrue(GameCanvas.instance.active);
        press(-7);
        command(2);
        press(-5);
        assertEquals(7, BattleScreen.phase);
        press(-7);
        command(3);
        assertEquals(12, BattleScreen.phase);
        byte[][] grid = GameCanvas.instance.grid;
        for (int i = 0; i < 12; i++) {
            assertEquals(i < 11 ? 1 : 0, grid[i][0]);
        }
        press(-4);
        assertEquals(3, GameCanvas.instance.selectedIndex);
        press(-3, -5);
        assertEquals(13, BattleScreen.phase);
        press(-2);
        assertEquals("the quantity wraps from 1 to 9", 9, GameCanvas.instance.buyCount);
        press(-1, -1);
        assertEquals(2, GameCanvas.instance.buyCount);
        int gold = GameWorld.gold;
        press(-5);
        // 金疮药 costs 20 in the field, 50 in battle.
        assertEquals(gold - 100, GameWorld.gold);
        assertEquals("买入 金疮药×2", GameCanvas.menu[0]);
        assertEquals(12, BattleScreen.phase);
        assertEquals(1, GameWorld.itemList.size());
        // Nine 大还丹 at 500 each are more than the purse holds.
        press(-2, -2, -2, -2, -5, -2, -5);
        assertEquals(4, GameCanvas.instance.selectedIndex);
        assertEquals(9, GameCanvas.instance.buyCount);
        assertEquals("钱不够了", GameCanvas.menu[0]);
        assertEquals(gold - 100, GameWorld.gold);
        assertEquals(13, BattleScreen.phase);
        press(-7, -7);
        assertEquals(2, BattleScreen.phase);
        // The remedy: refused on a member at full health, used up on a wounded one.
        while (true) {
            command(2);
            press(-5);
            assertEquals(4, BattleScreen.phase);
            ShopItem[] heroes = battle().heroes;
            int wounded = -1;
            for (int i = heroes.length - 1; i >= 0; i--) {
                if (heroes[i].hp > 0 && heroes[i].hp < heroes[i].maxHp) {
                    wounded = i;
                }
            }
            if (wounded != 0) {
                // The cursor starts on member 0: full, or down (then the target is wrong).
                press(-5);
                assertEquals(heroes[0].hp > 0 ? "气血已满" : "目标不符合", GameCanvas.menu[0]);
                assertEquals(4, BattleScreen.phase);
            }
            for (int i = 0; i < 3 && wounded > 0 && BattleScreen.cursor != wounded; i++) {
                press(-2);
            }
            if (wounded >= 0) {
                ShopItem member = heroes[wounded];
                int hp = member.hp;
                press(-5);
                assertEquals(9, BattleScreen.phase);
                assertEquals(1, ((byte[]) GameWorld.itemList.elementAt(0))[0]);
                waitFor("the remedy", () -> member.hp != hp);
                assertEquals(Math.min(member.maxHp, hp + 100), member.hp);
                break;
            }
            press(-7, -7);
            command(0);
            press(-5);
            nextTurn();
            assertEquals(22, GameCanvas.screenState);
        }
        fightToTheEnd();
    }

    @Test
    public void anAttackFollowsTheDamageRuleAndASkillCostsItsMp() throws Exception {
        newGameWithGift();
        meetTheMonster();
        commandWheel();
        // Attack the second enemy: down moves the cursor over the standing enemies.
        ShopItem hero = actor();
        command(0);
        assertEquals(4, BattleScreen.phase);
        assertEquals(0, BattleScreen.cursor);
        press(-2);
        assertEquals(1, BattleScreen.cursor);
        ShopItem target = battle().enemies[1];
        int hp = target.hp;
        press(-5);
        waitFor("the blow", () -> BattleScreen.phase != 5);
        // attack × (100 − defence / 2) % × (100 + 5 × level lead) %, doubled when critical, then 95..105 %.
        int base = hero.attack * (100 - target.xp / 2) / 100 * (100 + 5 * (hero.level - target.level)) / 100;
        int critical = hero.attack * (100 - target.xp / 2) / 100 * 2 * (100 + 5 * (hero.level - target.level)) / 100;
        int loss = hp - target.hp;
        assertTrue("loss " + loss + " from " + base, loss == 0 || loss >= base * 95 / 100 && loss <= base * 105 / 100
                || loss >= critical * 95 / 100 && loss <= critical * 105 / 100);
        // 云飞's 回春术: 10 MP, 30 % of the target's max HP back.
        while (true) {
            nextTurn();
            assertEquals("云飞 still fights", 22, GameCanvas.screenState);
            assertEquals(2, BattleScreen.phase);
            if (battle().actorIndex == 0) {
                break;
            }
            command(0);
            press(-5);
        }
        ShopItem yunfei = actor();
        int mp = yunfei.mp;
        command(1);
        assertEquals(10, BattleScreen.phase);
        press(-5);
        assertEquals(4, BattleScreen.phase);
        assertEquals(0, BattleScreen.cursor);
        int before = yunfei.hp;
        press(-5);
        assertEquals(mp - 10, yunfei.mp);
        waitFor("the spell", () -> BattleScreen.phase != 5);
        assertTrue("healed " + (yunfei.hp - before), yunfei.hp == Math.min(yunfei.maxHp, before + 36)
                || yunfei.hp == Math.min(yunfei.maxHp, before + 72));
        fightToTheEnd();
    }
}
