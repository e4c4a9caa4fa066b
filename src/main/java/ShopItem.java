/**
 * One battle unit: a party member (GameWorld.players) or a unit of a battle (BattleScreen.heroes,
 * enemies). Each is loaded from one row of fighter.dat, which GameWorld.loadFighters reads into
 * GameData: flagBytes[id], labelNames[id] (name), rowData[id] (skill ids, null for "NULL") and
 * the twelve ints of tierCountsExtra[id], in file order:
 *
 *   flag  s8  fighter sprite n: image f<n>, frames /data/f<n>_f.bin, rects /data/f<n>_c.bin
 *   [0]   s8  kind: hero class 0..3 (basic attack, skills, growth row GameData.tierCounts[kind]);
 *             for enemies the loot row GameData.pairTable[kind]
 *   [1]   s8  level of the row's stats
 *   [2]   s32 exp: an enemy's experience reward (a hero's starting experience)
 *   [3]   s16 max hp          [4] s16 max mp
 *   [5]   s16 attack          [6] s16 defence (xp; levelFromExp turns it into a reduction %)
 *   [7]   s8  critical %      [8] s8  dodge %
 *   [9]   s8  speed (priority: the highest acts first)
 *   [10]  s16 gold dropped (spiritCost)
 *   [11]  s8  enemy skill pattern (skillGroup, BattleScreen.rollSkill)
 *
 * Heroes grow from the row's level by GameData.tierCounts[kind] per level {hp, mp, attack, defence,
 * critical, dodge}, plus their equipment. Poses come from /data/adjust<j>.bin (GameData.tileLayersG,
 * j = kind, at most 2): row p = {first frame, frame count, ticks per frame, unused} for pose p =
 * 0 idle, 1 release, 2 hurt, 3 flinch, 4 down, 5 strike, 6 return, 7 dodge/escape (10 ticks or
 * more), 8, 9, 10 strikes, 11 unused, 12 cast. The art faces right; heroes are drawn mirrored.
 */
public final class ShopItem {
	GameWorld game;
	short id, image;
	byte sprite;
	String name;
	byte kind, level;
	static final byte maxLevel = 90;
	static int reviveLevel = maxLevel;
	int exp, expNeeded;
	byte[] skillIds;
	byte[][] equipment = new byte[3][4]; // per slot {count, flag, equipId, grade}
	byte fury;
	boolean buffed;
	int hp, maxHp, mp, maxMp;
	int attack, bonusPct, xp, defense;
	int magic, magicBonus, magicResist, magicDefense;
	int chance, evasion, escapeChance = 50, priority;
	boolean silenced, stunned, frozen; // immune to poison, sleep, faint
	int skillGroup, spiritCost;

	int posX, posY, homeX, homeY, destX, destY;
	boolean enemy, active, critical, acted;
	short[] damage;
	short[][] statusEffects = new short[8][2]; // {turns, power}: 2 poison, 3 sleep, 4 faint, 5 attack %, 6 defence %
	byte pose;
	int escapeTries; // position in escapeRoute
	byte[] escapeRoute; // frames of the current pose

	public ShopItem(GameWorld g) {
		game = g;
	}

	void loadId(short i) {
		id = i;
		int[] row = GameData.tierCountsExtra[i];
		name = GameData.labelNames[i];
		skillIds = GameData.rowData[i];
		sprite = GameData.flagBytes[i];
		image = GameWorld.findNameIndex("f" + sprite);
		kind = (byte) row[0];
		level = (byte) row[1];
		exp = row[2];
		priority = row[9];
		spiritCost = row[10];
		skillGroup = row[11];
		levelUp();
		hp = maxHp;
		mp = maxMp;
	}

	/**
	 * Derives the stats from the row, the levels gained above it and the equipment. A slot whose
	 * count is 0 is empty; slot 0 adds the weapon's attack, slot 1 the armour's defence, slot 2 the
	 * accessory's critical and dodge. The grade adds grade / 6 + 1 steps of the bonus grade % 6
	 * names (GameWorld.getSkillLabel).
	 */
	void levelUp() {
		int[] row = GameData.tierCountsExtra[id];
		int n = level - row[1];
		maxHp = row[3];
		maxMp = row[4];
		attack = row[5];
		xp = row[6];
		chance = row[7];
		evasion = row[8];
		if (n > 0) {
			int[] g = GameData.tierCounts[kind];
			maxHp += g[0] * n;
			maxMp += g[1] * n;
			attack += g[2] * n;
			xp += g[3] * n;
			chance += g[4] * n;
			evasion += g[5] * n;
		}
		for (int s = 0; s < equipment.length; s++) {
			byte[] e = equipment[s];
			if (e[0] == 0) {
				continue;
			}
			EffectText t = GameWorld.equipments[e[2]];
			if (s == 0) {
				attack += t.hpBonus;
			} else if (s == 1) {
				xp += t.attackBonus;
			} else {
				chance += t.slot;
				evasion += t.rarity;
			}
			int step = e[3] / 6 + 1;
			switch (e[3] % 6) {
				case 1:
					chance += 15 * step;
					break;
				case 2:
					evasion += 15 * step;
					break;
				case 3:
					attack += 20 * step;
					break;
				case 4:
					maxMp += 50 * step;
					break;
				case 5:
					maxHp += 100 * step;
					break;
			}
		}
		// No column of their own: spells use the physical power and defence.
		magic = attack;
		magicResist = xp;
		expNeeded = GameWorld.calcCost(level);
	}

	void reset() {
		statusEffects = new short[8][2];
		levelUp();
	}

	void setPose(byte p) {
		byte[] r = GameData.tileLayersG[Math.min(kind, 2)][p];
		pose = p;
		escapeRoute = new byte[r[1] * r[2]];
		for (int i = 0; i < escapeRoute.length; i++) {
			escapeRoute[i] = (byte) (r[0] + i / r[2]);
		}
		escapeTries = 0;
		if (p == 0 || p == 6) {
			moveTo(homeX, homeY);
		}
	}

	void moveTo(int x, int y) {
		destX = x;
		destY = y;
	}

	/**
	 * Halves the distance to the destination, and plays the pose: idle loops, down holds its last
	 * frame, the others return to idle. The actor's motion (strike, return, cast) that ends before
	 * battle frame 2 of phase 5 advances BattleScreen.frame, which executeAction waits for.
	 */
	void tick() {
		posX = destX - (destX - posX) / 2;
		posY = destY - (destY - posY) / 2;
		if (++escapeTries >= escapeRoute.length) {
			switch (pose) {
				case 0:
					escapeTries = 0;
					break;
				case 4:
					escapeTries = escapeRoute.length - 1;
					break;
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 12:
					if (!acted && BattleScreen.phase == 5 && BattleScreen.frame < 2) {
						game.advanceFrame();
					}
				default:
					setPose((byte) 0);
			}
		}
	}

	void draw() {
		SpriteDrawer.drawFrame(image, GameData.tileLayersE[sprite], GameData.tileLayersD[sprite], posX, posY,
				escapeRoute[escapeTries % escapeRoute.length], !enemy, posY + 30);
	}
}
