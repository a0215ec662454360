/*
 * Two jobs share this class: it wraps a MIDP Player for a sound loaded from a resource, and it
 * holds numeric rules for a game item catalogue. The file constructor sets player and
 * volumeControl; start, stop and release only touch the player when it is non-null, and release
 * nulls it. The volume and mute methods use volumeControl directly. The catalogue methods map type
 * codes to entries by range: 1-17 medicines, 101-107 weapons, 201-212 accessories and 301 a herb.
 * The level field drives tier, value, threshold and base stat.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐演奏类
public class SoundPlayer {

    // 音乐播放器对象
    public Player player = null;

    // 音量控制
    public VolumeControl volumeControl = null;

    // 音量
    public int volume = 0;

    // 静音标志
    public boolean muted = false;

    // 音效编号
    public int soundId;

    public boolean active;

    // 等级
    public int level;
    public String getDescription() {
        return null;
    }

    // 装备的基本价值
    public int getValue() {
        int value = 0;
        // Value grows with tier, so level 50 gives tier 2 and a value of 400.
        value = 200 * this.getTier();
        return value;
    }

    // 装备品级
    public int getTier() {
        int tier;
        // The tier and getMaxExp use the same bounds of 45 and 120, so they must change
        // together. Level 46 is tier 2 with a threshold of 120.
        if (this.level > 120) tier = 3;
        else if (this.level > 45) tier = 2;
        else tier = 1;
        return tier;
    }

    // 获取等级门槛
    public int getMaxExp() {
        int threshold;
        // The tests are strict greater-than, so level 45 stays in the lowest band with threshold
        // 45, and level 121 gives 210.
        if (this.level > 120) threshold = 210;
        else if (this.level > 45) threshold = 120;
        else threshold = 45;
        return threshold;
    }

    // 获取随机属性
    public int getRandomPower(int type) {
        int v = 0;
        // The (type % 4) * 6 term adds 0, 6, 12 or 18. The int remainder by 3 lies in -2..2, so
        // its absolute value adds 0 to 2. Type 3 therefore yields 34 to 36.
        v = 16 + (type % 4) * 6 + Math.abs(GameState.rng.nextInt() % 3);
        return v;
    }

    // 基本属性
    public int getBaseStat(int type) {
        int base = 30;
        // Below level 45 this adds level/3, from 0 to 14; from 45 on it adds a fixed 15. Level 30
        // adds 10.
        base += level < 45 ? (level % 45) / 3 : 15;
        // Types 400 and up add a second band. Level 60 with type 500 gives 30 + 15 + (15 % 75) / 3
        // = 50.
        base += type >= 400 ? (level < 120 ? ((level - 45) % 75) / 3 : 25) : 0;
        // Types 600 and up add a third band. Level 150 adds (30 % 91) / 3 = 10.
        base += type >= 600 ? (level - 120) % 91 / 3 : 0;
        return base;
    }

    // 获取道具名称
    public String getItemName(int type) {
        String name = "";
        // The ranges are tested from the top down, so each type falls into the first range it
        // exceeds.
        if (type > 300) {
            String names[] = new String[] {
                "雪绒花",
            };
            // The index is the type minus the range base, so 301 maps to the only entry here.
            name = names[type - 301];
        } // 饰品
          else if (type > 200) {
            String names[] = new String[] {
                "玄铁手镯",
                "疾风手镯",
                "梵日手镯",
                "星宿戒指",
                "虎魄戒指",
                "太虛戒指",
                "赤炎项链",
                "雷鸣项链",
                "天赐项链",
                "体还符",
                "气还符",
                "还魂符",
            };
            name = names[type - 201];
        } // 武器
          else if (type > 100) {
            // Every weapon type from 101 to 200 gets this single name, while getDescription and
            // getPrice give each weapon its own entry.
            name = "赤诛剑";
        } // 药品
          else if (type > 0) {
            String names[] = new String[] {
                "小仙果",
                "中仙果",
                "仙果",
                "大仙果",
                "特大仙果",
                "圣仙果",
                "人参",
                "百年人参",
                "千年人参",
                "万年人参",
                "麻丹",
                "毒丹",
                "病丹",
                "圣丹",
                "心力丸",
                "技力丸",
                "体力丸",
            };
            name = names[type - 1];
        }
        // A type of 0 or less matches no range and returns the empty string.
        return name;
    }

    // 武器的基本伤害
    public int getWeaponDamage(int type) {
        int damage = 0;
        // This drops the hundreds so that only the slot within a category counts; slots 1 to 8
        // give 10, and slot 10 (for example type 110) gives (9-8)*3+2 = 5.
        type = type % 100 - 1;
        // Slot 9, for example type 109, gives (8-8)*3+2 = 2.
        damage = type < 8 ? 10 : (type - 8) * 3 + 2;
        return damage;
    }

    // 心属性加成
    public int getAttackBonus(int type) {
        int bonus = 0;
        // Only the slot within a category counts. Type 207 gives slot 7 and a bonus of 15, which
        // matches the 心 value in the 207 accessory text.
        type = type % 100;
        switch (type) {
        case 1:
        case 3:
            bonus = 5;
            break;
        case 7:
        case 9:
            bonus = 15;
            break;
        case 4:
        case 6:
            bonus = 10;
            break;
        }
        return bonus;
    }

    // 技属性加成
    public int getDefenseBonus(int type) {
        int bonus = 0;
        // Slot 8, for example accessory 208, gives 15 here, and getAgilityBonus gives it 10, as
        // its description states.
        type = type % 100;
        switch (type) {
        case 1:
        case 2:
            bonus = 5;
            break;
        case 4:
        case 5:
            bonus = 10;
            break;
        case 7:
        case 8:
            bonus = 15;
            break;
        }
        return bonus;
    }

    // 体属性加成
    public int getAgilityBonus(int type) {
        int bonus = 0;
        // Slots with no case, such as 1, 4 and 7, keep a bonus of 0.
        type = type % 100;
        switch (type) {
        case 2:
        case 3:
            bonus = 5;
            break;
        case 9:
        case 6:
        case 8:
        case 5:
            bonus = 10;
            break;
        }
        return bonus;
    }

    // 获取道具功效
    public String getDescription(int type) {
        String text = "";
        if (type > 300) {
            String texts[] = new String[] {
                "一种珍贵的药材"
            };
            text = texts[type - 301];
        } // 饰品
          else if (type > 200) {
            String texts[] = new String[] {
                "装备后 心+5，技+5",
                "装备后 技+5，体+5",
                "装备后 心+5，体+5",
                "装备后 心+10，技+10",
                "装备后 技+10，体+10",
                "装备后 心+10，体+10",
                "装备后 心+15，技+15",
                "装备后 技+15，体+10",
                "装备后 心+15，体+10",
                "HP逐渐恢复",
                "气逐渐恢复",
                "自动复活一次（需装备）",
            };
            text = texts[type - 201];
        } // 武器
          else if (type > 100) {
            String texts[] = new String[] {
                "攻击+10（必须装备）",
                "攻击+3（可用气）",
                "攻击+5（可用气）",
                "攻击+7（可用气）",
                "攻击+9（可用气）",
                "攻击+11（可用气）",
                "攻击+13（可用气）",
            };
            text = texts[type - 101];
        } // 药品
          else if (type > 0) {
            String texts[] = new String[] {
                "恢复150血",
                "恢复350血",
                "恢复700血",
                "恢复1500血",
                "恢复2500血",
                "恢复全部血",
                "蓄满一段气",
                "蓄满二段气",
                "蓄满三段气",
                "恢复全部血,蓄满三段气",
                "治疗麻痹",
                "治疗中毒",
                "治疗生病",
                "治疗麻痹+中毒+生病",
                "10秒内增加心15点",
                "10秒内增加技15点",
                "8秒内增加体15点",
            };
            text = texts[type - 1];
        }
        // The newline is appended in every case, so a type matching no range returns just "\n".
        text += "\n";
        return text;
    }

    // 获取道具出售价格
    public int getSellPrice(int type) {
        int price = 0;
        price = this.getPrice(type);
        // Multiplying before dividing keeps the fraction. A price of 12 sells for 360 / 100 = 3.
        price = price * 30 / 100; // 30%
        return price;
    }

    // 获取道具价格
    public int getPrice(int type) {
        int price = 0;
        if (type > 300) {
            // Every type above 300 costs a flat 100, with no table lookup.
            price = 100;
        } // 饰品
          else if (type > 200) {
            int prices[] = new int[] {
                10000,
                10000,
                10000,
                25000,
                25000,
                25000,
                45000,
                40000,
                40000,
                35000,
                40000,
                1000,
            };
            price = prices[type - 201];
        } // 武器
          else if (type > 100) {
            int prices[] = new int[] {
                0,
                1000,
                3000,
                7000,
                15000,
                30000,
                65000,
            };
            // The first weapon, type 101, is priced 0.
            price = prices[type - 101];
        } // 药品
          else if (type > 0) {
            int prices[] = new int[] {
                12,
                30,
                60,
                100,
                150,
                200,
                100,
                200,
                300,
                450,
                50,
                50,
                60,
                200,
                280,
                280,
                280,
            };
            price = prices[type - 1];
        }
        return price;
    }

    // 获取名称
    public String getSetName(int type) {
        String name = "";
        String counters[] = new String[] {
            "五雷",
            "圣焰",
            "昆仑",
            "金元",
            "天水",
        };
        String levels[] = new String[] {
            "一式",
            "二式",
            "三式",
            "四式",
        };
        // 设置名称
        name = counters[type / 4] + levels[type % 4];
        // type / 4 picks one of five prefixes and type % 4 one of four suffixes, so valid types
        // run from 0 to 19. Type 6 gives counters[1] + levels[2].
        return name;
    }
    // 构造函数
    public SoundPlayer(String fileName, String type) {
        // The stream is declared outside the try so the finally block can still close it after an
        // exception.
        java.io.InputStream source = null;
        try {
            // 默认音量
            volume = 100;

            // 从文件夹中获得media
            source = this.getClass().getResourceAsStream(fileName);

            // 新建播放器
            player = Manager.createPlayer(source, type);

            // 获得资源
            player.prefetch();

            // 获取音量控制
            volumeControl = (VolumeControl)player.getControl("VolumeControl");

            // 关闭流
            source.close();
            // Nulling the stream after the close makes the finally block skip a second close.
            source = null;

            System.gc();
        } // 获得数据异常
          catch (java.io.IOException e) {
            e.printStackTrace();
            // A null player makes start, stop and release do nothing apart from release's gc hint.
            player = null;
            System.gc();
        } // 播放器异常
          catch (MediaException me) {
            me.printStackTrace();
            player = null;
            System.gc();
        } finally {
            // 关闭流 on the error paths too; the normal path has closed it already
            try {
                if (source != null) source.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    public SoundPlayer(int soundId) {
        // This constructor sets only soundId, so player and volumeControl stay null.
        this.soundId = soundId;
    }
    // 停止播放器
    public void stop() {

        try {
            // 当播放器非空时，停止播放器。
            if (player != null) {
                // stop is called only in the STARTED state; any other state leaves the player
                // untouched.
                if (player.getState() == Player.STARTED) player.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    // 开始播放
    public void start() {

        try {
            // Both branches call start, so the player starts from any state other than STARTED.
            if (player != null) {

                // 如果播放器处于就绪状态，则开始
                if (player.getState() == Player.PREFETCHED) player.start();

                // 否则 如果播放器未启动，则开始。
                else if (player.getState() != Player.STARTED) player.start();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    // 释放播放器
    public void release() {
        try {
            // stop returns a started player to PREFETCHED, so the deallocate check that follows
            // then applies before close.
            if (player != null) {

                // 如果播放器已经启动，则停止
                if (player.getState() == Player.STARTED) player.stop();

                // 如果播放器已就绪，则取消分配。
                if (player.getState() == Player.PREFETCHED) player.deallocate();

                // 关闭播放器
                player.close();
            }
        } catch (MediaException me) {
            // Even when stop throws, execution continues below, and the player field is still set
            // to null.
            me.printStackTrace();
        }

        // 释放播放器
        player = null;

        // 提示GC
        System.gc();
    }

    // 设置音量
    public void setVolume(int level) {
        // This needs the volumeControl obtained by the file constructor. The volume field stores
        // the argument as passed, while getVolume reads the level back from the control.
        volumeControl.setLevel(level);
        volume = level;
    }

    // 获得当前音量
    public int getVolume() {
        // The result comes from the control, not from the volume field.
        return volumeControl.getLevel();
    }

    // 设置静音标志
    public void setMuted(boolean mute) {
        // The muted field is not updated here; isMuted asks the control.
        volumeControl.setMute(mute);
    }

    // 测试静音标志
    public boolean isMuted() {
        return volumeControl.isMuted();
    }
}
