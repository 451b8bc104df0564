/**
 * Fixed game text: two character names, five location names with a data folder for each at the
 * same index, and the intro and ending story text.
 */
public final class GameText {
    public static String[] characterNames = {"武天", "程芷"};
    public static String[] locationNames = {"未来世界", "下山", "栖霞村", "上山", "翠屏山"};
    public static String[] mapFolders = {"weilai", "yewai", "cunzhuang", "yewai1", "daguai"};

    public static String introText = "公元3333年，整个人类生存环境正被一种生物病毒疯狂吞噬着，只有一种物质beta晶体可以克制这种病毒！";
    public static String endingText = "武天随程芷去长安，一路上笑料不断，还有意外惊喜。两人的感情也迅速升温，而让武天没有想到的是，程芷的真实身份竟然是………………";
}
