import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: battles started by the ambush and boss cells of map "2" (script ak) and by the
 * wandering monster, with turn order, 攻击, 技能, 道具, 逃跑, victory rewards and defeat. The
 * methods play one game in name order: each starts where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    static Game game;

    /** Walks with the key until a script starts, then confirms its lines until the battle opens. */
    static BattleScreen walkIntoBattle(int key) throws Exception
    {
        Emu.walk(key, () -> game.inScript);
        long end = System.currentTimeMillis() + 20000;
        while (game.battle == null)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("no battle");
            if (game.commandDone) Emu.key(-5);
            Thread.sleep(20);
        }
        Emu.sync();
        assertEquals(1, GameData.initialLevel);
        assertFalse(game.inScript);
        return game.battle;
    }

    /** Waits until a party member's command menu is up; returns its index in allUnits. */
    static int partyTurn(final BattleScreen b) throws Exception
    {
        Emu.waitFor("a party member's turn", () -> b.phase == 5 && b.activeUnit >= b.monsterUnits.length, 20000);
        Emu.sync();
        return b.activeUnit;
    }

    /** 攻击 on the monster under the cursor. */
    static void attack() throws Exception
    {
        assertEquals(0, game.battle.menuMode);
        Emu.key(-5);
        assertEquals(BattleScreen.COMMAND_MENU, game.battle.menuMode);
        Emu.key(-5);
        assertEquals(1, game.battle.phase);
    }

    /** Waits until the member's turn is over: the command menu is gone and the clock runs again. */
    static void turnPassed(final BattleScreen b, final int unit) throws Exception
    {
        Emu.waitFor("turn passed", () -> b.phase != 5 || b.activeUnit != unit || b.allUnits[unit].tickCount > 0, 5000);
    }

    /**
     * Ends the battle with a win: the monsters are set to 1 hp so that the fight does not take
     * minutes, and the party attacks until they fall; then the result screens are confirmed.
     */
    static void win(BattleScreen b) throws Exception
    {
        for (Role m : b.monsterUnits)
        {
            m.hp = 1;
        }
        fightToResult(b);
        Emu.waitFor("result shown", () -> b.resultPhase == 3 || b.resultPhase == 5, 5000);
        for (int i = 0; game.battle != null && i < 5; i++)
        {
            Emu.key(-5);
        }
        assertNull(game.battle);
        assertEquals(0, GameData.initialLevel);
    }

    /** Attacks on every party turn until the battle reaches its result screen. */
    static void fightToResult(final BattleScreen b) throws Exception
    {
        long end = System.currentTimeMillis() + 40000;
        while (b.phase != 7)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("battle did not end");
            Emu.waitFor("a turn or the result", () -> b.phase == 7 || b.phase == 5 && b.activeUnit >= b.monsterUnits.length, 20000);
            Emu.sync();
            if (b.phase != 7) attack();
        }
    }

    @Test
    public void a_ambushTurnsAttackAndVictoryRewards() throws Exception
    {
        game = Emu.newGame();
        // from the start left to column 3, down to row 15, right onto the ambush at (15,7)
        Emu.walk(-3, () -> Emu.hero().posX / 16 <= 3);
        Emu.walk(-2, () -> Emu.hero().posY / 16 >= 15);
        final BattleScreen b = walkIntoBattle(-4);
        assertFalse(Game.bossBattle);
        assertEquals(2, b.monsterUnits.length);
        assertEquals(2, b.partyUnits.length);
        final Role m0 = b.monsterUnits[0], m1 = b.monsterUnits[1];
        // cooldowns: 镜月 3 s acts first, then 淨思 4 s, before the monsters' 5 s
        int first = partyTurn(b);
        assertSame(game.party[1], b.allUnits[first]);
        assertEquals(0, b.menuMode);
        assertEquals(0, b.allUnits[first].tickCount);
        // 攻击 opens the target choice; up and down move between the monsters
        Emu.key(-5);
        assertEquals(BattleScreen.COMMAND_MENU, b.menuMode);
        assertEquals(0, b.monsterCursor);
        Emu.key(-2);
        assertEquals(1, b.monsterCursor);
        Emu.key(-2);
        assertEquals(0, b.monsterCursor);
        Emu.key(-1);
        assertEquals(1, b.monsterCursor);
        final int hp0 = m0.hp, hp1 = m1.hp;
        Role attacker = b.allUnits[first];
        Emu.key(-5);
        assertEquals(1, b.phase);
        Emu.waitFor("attack done", () -> b.phase != 1 && b.phase != 3, 5000);
        turnPassed(b, first);
        int second = partyTurn(b);
        assertSame(game.party[0], b.allUnits[second]);
        // attack the chosen monster until a blow lands (about one in seven misses)
        for (int i = 0; m1.hp == hp1 && i < 20; i++)
        {
            attacker = b.allUnits[partyTurn(b)];
            attack();
            Emu.waitFor("attack done", () -> b.phase != 1 && b.phase != 3, 5000);
        }
        assertTrue("the blow lands on the chosen monster", m1.hp < hp1);
        assertTrue(hp1 - m1.hp >= attacker.minAttack && hp1 - m1.hp <= attacker.maxAttack);
        assertEquals(hp0, m0.hp);

        // the monsters are set to 1 hp so that the fight ends in a few blows
        m0.hp = 1;
        m1.hp = 1;
        for (int i = 0; m1.actionIndex != 7 && i < 20; i++)
        {
            partyTurn(b);
            attack();
            Emu.waitFor("attack done", () -> b.phase != 1 && b.phase != 3, 5000);
        }
        // the fallen monster is skipped: the cursor stays on the one left
        partyTurn(b);
        Emu.key(-5);
        assertEquals(0, b.monsterCursor);
        Emu.key(-2);
        assertEquals(0, b.monsterCursor);
        Emu.key(-1);
        assertEquals(0, b.monsterCursor);
        long money = Game.money;
        Emu.key(-5);
        fightToResult(b);
        Emu.waitFor("result", () -> b.resultPhase == 3, 5000);
        // two monsters against level 0: 2 * 20 / 2, doubled; each member gets half
        assertEquals(40, b.expGained);
        assertTrue(b.goldGained >= 11 && b.goldGained <= 40);
        assertEquals(money + b.goldGained, Game.money);
        int[][] table = { GameData.growthTable[0][1], GameData.growthTable[1][1] };
        for (int i = 0; i < 2; i++)
        {
            Role member = game.party[i];
            assertTrue(b.levelUpFlags[i]);
            assertEquals(1, member.level);
            assertEquals(0, member.exp);
            assertEquals(table[i][0], member.maxHp);
            assertEquals(member.maxHp, member.hp);
            assertEquals(table[i][1], member.maxMp);
        }
        // 战斗胜利, then one 升级 notice per member, then the field
        Emu.key(-5);
        assertEquals(4, b.resultPhase);
        Emu.key(-5);
        assertFalse(b.levelUpFlags[0]);
        assertEquals(1, GameData.initialLevel);
        Emu.key(-5);
        assertNull(game.battle);
        assertEquals(0, GameData.initialLevel);
        // the win runs trigger 3: the hero steps off the cell and the ambush is armed again
        assertTrue(game.inScript);
        Emu.finishScript();
        assertEquals(0, Game.scriptVars[1]);
        assertEquals(7, Emu.hero().posX / 16);
        assertEquals(13, Emu.hero().posY / 16);
    }

    @Test
    public void b_escapeFailsOrEndsTheBattle() throws Exception
    {
        boolean failed = false, escaped = false;
        for (int round = 0; round < 5 && !(failed && escaped); round++)
        {
            // from (13,7) down onto the ambush again
            final BattleScreen b = walkIntoBattle(-2);
            for (int i = 0; i < 40 && game.battle != null; i++)
            {
                int unit = partyTurn(b);
                // up from 攻击 wraps to 逃跑
                Emu.key(-1);
                assertEquals(3, b.menuMode);
                Emu.key(-5);
                if (game.battle == null)
                {
                    escaped = true;
                    assertEquals(0, GameData.initialLevel);
                    break;
                }
                failed = true;
                assertEquals(1, b.escapeState);
                assertEquals(unit, b.activeUnit);
                // 逃跑失败 stays until a key, and that key costs the turn
                Emu.key(-2);
                assertEquals(0, b.escapeState);
                turnPassed(b, unit);
                // the member acts again at once instead of waiting for its cooldown
                b.allUnits[unit].tickCount = 1000000;
            }
            assertNull(game.battle);
            // trigger 3 puts the hero back at (13,7)
            Emu.finishScript();
            assertEquals(13, Emu.hero().posY / 16);
        }
        assertTrue(failed && escaped);
    }

    @Test
    public void c_skillNeedsMpLevelAndATarget() throws Exception
    {
        // from (13,7) down onto the ambush
        final BattleScreen b = walkIntoBattle(-2);
        boolean areaDone = false, targetDone = false;
        while (!(areaDone && targetDone))
        {
            final int unit = partyTurn(b);
            final Role member = b.allUnits[unit];
            if (member == game.party[0] && areaDone || member == game.party[1] && targetDone)
            {
                attack();
                continue;
            }
            // 技能
            Emu.key(-2);
            Emu.key(-5);
            assertEquals(BattleScreen.SKILL_MENU, b.menuMode);
            Emu.frames(3);
            // the next skill of the list needs level 3, so down stays on the first
            Emu.key(-2);
            assertEquals(0, game.skillCursor);
            int mp = member.mp;
            if (member == game.party[0])
            {
                // 金刚伏魔 costs 7: with less (as if spent before) it shows 内力不够
                member.mp = 6;
                Emu.key(-5);
                assertTrue(b.notEnoughMp);
                assertEquals(6, member.mp);
                Emu.key(-2);
                assertFalse(b.notEnoughMp);
                assertEquals(5, b.phase);
                member.mp = mp;
                // it hits all monsters at once, without a target choice
                final int hp0 = b.monsterUnits[0].hp, hp1 = b.monsterUnits[1].hp;
                Emu.key(-5);
                assertEquals(mp - 7, member.mp);
                assertEquals(6, b.phase);
                Emu.waitFor("both hit", () -> b.monsterUnits[0].hp < hp0 && b.monsterUnits[1].hp < hp1, 5000);
                areaDone = true;
            } else
            {
                // 落英缤纷 costs 32 and asks for a target first; -7 steps back out of the choice
                Emu.key(-5);
                assertTrue(b.actionConfirmed);
                assertEquals(mp, member.mp);
                Emu.key(-7);
                assertFalse(b.actionConfirmed);
                assertEquals(BattleScreen.SKILL_MENU, b.menuMode);
                Emu.key(-5);
                int cursor = b.monsterCursor;
                Emu.key(-2);
                assertEquals(1 - cursor, b.monsterCursor);
                final Role target = b.monsterUnits[b.monsterCursor];
                final Role other = b.monsterUnits[cursor];
                final int hpTarget = target.hp, hpOther = other.hp;
                Emu.key(-5);
                assertEquals(mp - 32, member.mp);
                assertEquals(6, b.phase);
                Emu.waitFor("target hit", () -> target.hp < hpTarget, 5000);
                assertEquals(hpOther, other.hp);
                targetDone = true;
            }
            turnPassed(b, unit);
        }
        win(b);
        Emu.finishScript();
    }

    @Test
    public void d_itemUseInBattleTakesTheTurn() throws Exception
    {
        final BattleScreen b = walkIntoBattle(-2);
        int unit = partyTurn(b);
        // 道具 is the third command
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(BattleScreen.ITEM_MENU, b.menuMode);
        Emu.frames(3);
        Emu.key(-5);
        assertTrue(game.menuOpen);
        Emu.frames(3);
        Role member = game.party[game.partyIndex];
        byte[] item = (byte[]) game.bag.elementAt(game.selectedItemIndex);
        assertEquals(0, item[0]);
        // the last one of the stack is used (its count set as after two uses before), and hp is
        // lowered (as after a few blows) so that the 10 hp of 金创粉 show
        item[1] = 1;
        member.hp = 50;
        Emu.key(-5);
        assertEquals(60, member.hp);
        assertFalse(game.bag.contains(item));
        assertFalse(game.menuOpen);
        boolean popup = false;
        for (int i = 0; i < b.popups.size(); i++)
        {
            int[] p = (int[]) b.popups.elementAt(i);
            popup |= p[0] == 10 && p[4] == 0;
        }
        assertTrue("the +10 popup", popup);
        turnPassed(b, unit);
        win(b);
        Emu.finishScript();
    }

    @Test
    public void e_bossBattleThenWanderingMonsterAndDefeat() throws Exception
    {
        // from (13,7) up to row 9, right onto the boss at (9,14)
        Emu.walk(-1, () -> Emu.hero().posY / 16 <= 9);
        final BattleScreen boss = walkIntoBattle(-4);
        assertTrue(Game.bossBattle);
        assertEquals(1, boss.monsterUnits.length);
        assertEquals(380, boss.monsterUnits[0].hp);
        int unit = partyTurn(boss);
        Emu.key(-1);
        Emu.key(-5);
        // 不能逃跑: the battle goes on and the key that clears the notice keeps the turn
        assertEquals(2, boss.escapeState);
        assertEquals(1, GameData.initialLevel);
        Emu.key(-2);
        assertEquals(0, boss.escapeState);
        Emu.frames(5);
        assertEquals(5, boss.phase);
        assertEquals(unit, boss.activeUnit);
        assertEquals(3, boss.menuMode);
        Emu.key(-2);
        assertEquals(0, boss.menuMode);
        // a boss win at level 2 (reached in the wins before): 1 * 56 / 4, doubled, is 14 each,
        // short of the next level
        boss.monsterUnits[0].hp = 1;
        fightToResult(boss);
        Emu.waitFor("result", () -> boss.resultPhase == 5, 5000);
        assertEquals(28, boss.expGained);
        assertEquals(14, game.party[0].exp);
        assertEquals(2, game.party[0].level);
        Emu.key(-5);
        assertNull(game.battle);
        // trigger 4 puts the hero at (7,14)
        Emu.finishScript();
        assertEquals(14, Emu.hero().posX / 16);
        assertEquals(7, Emu.hero().posY / 16);
        // the monster comes only for a hero less than 100 px away both ways: put far to his left,
        // a little above him, it stays where it is
        Role w = Game.mapRoles[Game.roleLayer[22][17] - 1];
        int wx = w.posX, wy = w.posY, y = Emu.hero().posY - 32;
        w.posX = 16;
        w.posY = y;
        Emu.frames(10);
        assertEquals(16, w.posX);
        assertEquals(y, w.posY);
        w.posX = wx;
        w.posY = wy;

        // straight after it: from (7,14) right to column 17, then down the corridor toward the monster
        Emu.walk(-4, () -> Emu.hero().posX / 16 >= 17);
        Emu.walk(-2, () -> GameData.initialLevel == 1);
        final BattleScreen b = game.battle;
        assertFalse(game.inScript);
        assertFalse(Game.bossBattle);
        assertTrue(b.monsterUnits.length >= 1 && b.monsterUnits.length <= 3);
        // the party is set to 1 hp and the monsters made unbeatable, so the fight is lost
        for (Role m : b.monsterUnits)
        {
            m.hp = m.maxHp = 9999;
        }
        game.party[0].hp = 1;
        game.party[1].hp = 1;
        long end = System.currentTimeMillis() + 40000;
        while (GameData.initialLevel == 1)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("no defeat");
            Emu.waitFor("a turn or the end", () -> GameData.initialLevel != 1 || b.phase == 5 && b.activeUnit >= b.monsterUnits.length, 20000);
            Emu.sync();
            if (GameData.initialLevel == 1) attack();
        }
        // 游戏失败: keys are ignored for 1.3 s, then one returns to the main menu
        assertEquals(6, GameData.initialLevel);
        assertEquals(game.party[1].maxHp, game.party[1].hp);
        assertTrue(System.currentTimeMillis() - game.gameOverTime < 1000);
        Emu.key(-5);
        assertEquals(6, GameData.initialLevel);
        Emu.run(1400);
        Emu.key(-5);
        assertEquals(3, GameData.initialLevel);
        assertNull(Emu.game());
    }
}
