/*
 * Maps international dialing codes, written as digit strings without a plus sign, to regular
 * expressions that a phone number for that code is checked against. load builds and fills a new
 * HashMap on every call and returns it, and nothing is kept in a static field. Almost every entry
 * uses the loose pattern "^\\d+". The "1" and "86" entries carry stricter rules. The class only
 * supplies the pattern text: compiling it, choosing matches() or find(), and picking the key are
 * all left to the caller.
 */
package com.belberex.hp.bean;

import java.util.HashMap;

public class StaticCountryRules {
	/**
	 * Each call repeats every put below, so a caller that looks up rules often can build the map
	 * once and keep it. Because each call returns its own map, changes a caller makes to it never
	 * reach another caller.
	 */
	public static HashMap<String, String> load() {
        // Keys are Strings, so a lookup needs the code as text: get("86") returns the rule, while
        // get("+86") or get(86) (an Integer key) returns null. A key that is absent also returns
        // null, for example get("85"), since only 850, 852, 853, 855 and 856 exist in that range.
        // Callers must handle null for codes not listed.
        HashMap<String, String> phoneRules = new HashMap<String, String>();
        // The Java literal "^\\d+" is the regex ^\d+, one or more ASCII digits anchored at the
        // start. Used with matches() it accepts only all-digit text: "0123" passes, while "" and
        // "12a" fail. Used with find() only the first character has to be a digit, so "12a" would
        // pass. Length is not checked, so one digit is enough.
        phoneRules.put("689","^\\d+");                                                     //法属波利尼西亚
        phoneRules.put("682","^\\d+");                                                     //库克群岛
        phoneRules.put("685","^\\d+");                                                     //萨摩亚
        phoneRules.put("684","^\\d+");                                                     //美属萨摩亚
        phoneRules.put("36","^\\d+");                                                     //匈牙利
        // "33" and "331" are separate keys. The map does no prefix matching, so a caller that
        // wants the longer code must look it up by that exact text. Here both keys give the same
        // pattern, so either choice checks a number the same way.
        phoneRules.put("33","^\\d+");                                                     //法国本部
        phoneRules.put("331","^\\d+");                                                     //法国
        phoneRules.put("34","^\\d+");                                                     //西班牙
        phoneRules.put("39","^\\d+");                                                     //意大利
        phoneRules.put("43","^\\d+");                                                     //奥地利
        phoneRules.put("41","^\\d+");                                                     //瑞士
        phoneRules.put("40","^\\d+");                                                     //罗马尼亚
        phoneRules.put("886","^\\d+");                                                     //中国台湾
        phoneRules.put("880","^\\d+");                                                     //孟加拉国
        phoneRules.put("677","^\\d+");                                                     //所罗门群岛
        phoneRules.put("676","^\\d+");                                                     //汤加
        phoneRules.put("675","^\\d+");                                                     //巴布亚新几内亚
        phoneRules.put("674","^\\d+");                                                     //瑙鲁
        phoneRules.put("673","^\\d+");                                                     //文莱
        phoneRules.put("27","^\\d+");                                                     //南非
        phoneRules.put("679","^\\d+");                                                     //斐济
        // Unlike the other entries this pattern has no ^ anchor. With matches() it needs exactly
        // ten digits: "4155550123" passes, while "415555012" (nine) and "14155550123" (eleven)
        // fail. With find() any run of ten digits anywhere in the text is enough, so the
        // eleven-digit string and "tel 4155550123" would both pass. The same rule applies to every
        // place listed in the comment, because all of them share this one key.
        phoneRules.put("1","[0-9]{10}");                                                     //加拿大，美国，安圭拉/特克斯和凯科斯群岛/萨巴岛，安提瓜和巴布达，阿鲁巴/斯克伍德岛，巴哈马/圣埃尤斯特歇斯岛，巴巴多斯，百慕大，维尔京群岛，开曼群岛，多米尼加，多米尼加，格林纳达，关岛，牙买加，蒙塞拉特，北马里亚纳群岛，波多黎各，圣基茨，圣卢西亚，圣文森特和格林纳丁斯，圣马丁/博纳/萨巴/圣尤斯特歇斯，圣马丁，圣文森特，诺，托巴哥和圣基茨
        phoneRules.put("30","^\\d+");                                                     //希腊
        // One key stands for two countries here. A single pattern string cannot hold different
        // rules for them, so any split would need a separate key.
        phoneRules.put("7","^\\d+");                                                     //卡扎克斯坦和俄罗斯
        phoneRules.put("32","^\\d+");                                                     //比利时
        phoneRules.put("31","^\\d+");                                                     //荷兰
        phoneRules.put("212","^\\d+");                                                     //摩洛哥
        phoneRules.put("216","^\\d+");                                                     //突尼斯
        phoneRules.put("213","^\\d+");                                                     //阿尔及利亚
        // Four-digit keys starting with 1 such as "1784" stand beside the plain "1" key and map to
        // "^\\d+", not to the ten-digit rule. The same number is therefore checked loosely or
        // strictly depending on which key the caller looks up, and the map does not choose between
        // them.
        phoneRules.put("1784","^\\d+");                                                     //圣文森特和格林纳丁斯
        phoneRules.put("218","^\\d+");                                                     //利比亚
        // "1787" is another four-digit key that begins with 1 and so overlaps "1". A lookup of "1"
        // never returns this entry, and a lookup of "1787" never returns the ten-digit rule.
        phoneRules.put("1787","^\\d+");                                                     //波多黎各
        phoneRules.put("20","^\\d+");                                                     //埃及
        phoneRules.put("1268","^\\d+");                                                     //安提瓜和巴布达，巴布达
        phoneRules.put("98","^\\d+");                                                     //伊朗
        phoneRules.put("220","^\\d+");                                                     //冈比亚
        phoneRules.put("595","^\\d+");                                                     //巴拉圭
        phoneRules.put("594","^\\d+");                                                     //法属圭亚那
        phoneRules.put("221","^\\d+");                                                     //塞内加尔
        phoneRules.put("597","^\\d+");                                                     //苏里南
        phoneRules.put("1264","^\\d+");                                                     //安圭拉
        phoneRules.put("95","^\\d+");                                                     //缅甸
        phoneRules.put("223","^\\d+");                                                     //马里
        phoneRules.put("596","^\\d+");                                                     //法属马提尼克
        // Keys are plain text, so a three-digit key like "327" is stored and found only as
        // written. Nothing checks that a key is a valid dialing code.
        phoneRules.put("327","^\\d+");                                                     //法属圣皮埃尔和密克隆
        phoneRules.put("224","^\\d+");                                                     //几内亚
        phoneRules.put("599","^\\d+");                                                     //荷兰安的列斯群岛
        phoneRules.put("94","^\\d+");                                                     //斯里兰卡
        phoneRules.put("225","^\\d+");                                                     //科特迪瓦（象牙海岸）
        phoneRules.put("598","^\\d+");                                                     //乌拉圭
        phoneRules.put("1441","^\\d+");                                                     //百慕大
        phoneRules.put("93","^\\d+");                                                     //阿富汗
        phoneRules.put("226","^\\d+");                                                     //布基纳法索
        phoneRules.put("92","^\\d+");                                                     //巴基斯坦
        phoneRules.put("91","^\\d+");                                                     //印度
        phoneRules.put("227","^\\d+");                                                     //尼日尔
        phoneRules.put("228","^\\d+");                                                     //多哥
        phoneRules.put("90","^\\d+");                                                     //土耳其
        phoneRules.put("229","^\\d+");                                                     //贝宁
        phoneRules.put("994","^\\d+");                                                     //阿塞拜疆
        phoneRules.put("995","^\\d+");                                                     //乔治亚州
        phoneRules.put("992","^\\d+");                                                     //塔吉克
        phoneRules.put("993","^\\d+");                                                     //土库曼斯坦
        // "421" and "420" differ only in the last digit and are kept as separate keys, each
        // mapping to the loose pattern.
        phoneRules.put("421","^\\d+");                                                     //捷克斯洛伐克
        phoneRules.put("420","^\\d+");                                                     //捷克共和国
        phoneRules.put("423","^\\d+");                                                     //列支敦士登
        phoneRules.put("591","^\\d+");                                                     //玻利维亚
        phoneRules.put("592","^\\d+");                                                     //圭亚那
        phoneRules.put("593","^\\d+");                                                     //厄瓜多尔
        phoneRules.put("241","^\\d+");                                                     //加蓬
        phoneRules.put("381","^\\d+");                                                     //塞尔维亚
        phoneRules.put("380","^\\d+");                                                     //乌克兰
        phoneRules.put("1671","^\\d+");                                                     //关岛
        phoneRules.put("1670","^\\d+");                                                     //北马里亚纳群岛
        phoneRules.put("1246","^\\d+");                                                     //巴巴多斯
        phoneRules.put("1664","^\\d+");                                                     //蒙塞拉特
        phoneRules.put("386","^\\d+");                                                     //斯洛文尼亚
        phoneRules.put("82","^\\d+");                                                     //韩国（南韩）
        phoneRules.put("244","^\\d+");                                                     //安哥拉
        phoneRules.put("243","^\\d+");                                                     //刚果（金）
        phoneRules.put("81","^\\d+");                                                     //日本
        phoneRules.put("242","^\\d+");                                                     //刚果（布）
        phoneRules.put("249","^\\d+");                                                     //苏丹
        // Eleven digits in all: a 1, then one of 3 to 9, then nine more. "13812345678" and
        // "19912345678" pass. "12812345678" fails on the second digit, and "1381234567" fails on
        // length when matched whole. A second digit of 0, 1 or 2 is rejected, and the order of
        // choices inside the group has no effect on what matches.
        phoneRules.put("86","^1(3|5|7|8|4|6|9)\\d{9}");                                                     //中国
        // Because HashMap.put replaces the value for a key already present, a key repeated
        // anywhere in this method keeps only the pattern from its last put. Moving lines around
        // can change which rule wins for such a key.
        phoneRules.put("1345","^\\d+");                                                     //开曼群岛
        phoneRules.put("248","^\\d+");                                                     //塞舌尔
        phoneRules.put("84","^\\d+");                                                     //越南
        phoneRules.put("247","^\\d+");                                                     //阿森松岛
        phoneRules.put("977","^\\d+");                                                     //尼泊尔
        phoneRules.put("505","^\\d+");                                                     //尼加拉瓜
        phoneRules.put("506","^\\d+");                                                     //哥斯达黎加
        phoneRules.put("976","^\\d+");                                                     //蒙古
        phoneRules.put("66","^\\d+");                                                     //泰国
        phoneRules.put("503","^\\d+");                                                     //萨尔瓦多
        phoneRules.put("504","^\\d+");                                                     //洪都拉斯
        phoneRules.put("509","^\\d+");                                                     //海地
        phoneRules.put("507","^\\d+");                                                     //巴拿马
        phoneRules.put("230","^\\d+");                                                     //毛里求斯
        phoneRules.put("370","^\\d+");                                                     //立陶宛
        phoneRules.put("371","^\\d+");                                                     //拉脱维亚
        phoneRules.put("372","^\\d+");                                                     //爱沙尼亚
        // Insertion order is not kept by HashMap, so iterating the returned map will not follow
        // the order of these lines. A caller that needs a stable order, for example to list codes
        // in a picker, has to sort the keys itself.
        phoneRules.put("971","^\\d+");                                                     //阿拉伯联合酋长国
        phoneRules.put("373","^\\d+");                                                     //摩尔多瓦
        phoneRules.put("501","^\\d+");                                                     //伯利兹
        phoneRules.put("973","^\\d+");                                                     //巴林
        phoneRules.put("972","^\\d+");                                                     //以色列国
        phoneRules.put("502","^\\d+");                                                     //危地马拉
        phoneRules.put("1242","^\\d+");                                                     //巴哈马
        phoneRules.put("1758","^\\d+");                                                     //圣卢西亚
        phoneRules.put("974","^\\d+");                                                     //卡塔尔
        phoneRules.put("378","^\\d+");                                                     //圣马力诺
        phoneRules.put("239","^\\d+");                                                     //圣多美和普林西比岛
        phoneRules.put("375","^\\d+");                                                     //白俄罗斯
        phoneRules.put("374","^\\d+");                                                     //亚美尼亚
        phoneRules.put("377","^\\d+");                                                     //摩纳哥
        phoneRules.put("376","^\\d+");                                                     //安道尔
        phoneRules.put("232","^\\d+");                                                     //塞拉利昂
        phoneRules.put("231","^\\d+");                                                     //利比里亚
        phoneRules.put("234","^\\d+");                                                     //尼日利亚
        phoneRules.put("233","^\\d+");                                                     //加纳
        phoneRules.put("236","^\\d+");                                                     //中非共和国的
        phoneRules.put("235","^\\d+");                                                     //乍得
        phoneRules.put("237","^\\d+");                                                     //喀麦隆
        phoneRules.put("262","^\\d+");                                                     //留格尼昂群岛
        phoneRules.put("263","^\\d+");                                                     //津巴布韦
        phoneRules.put("260","^\\d+");                                                     //赞比亚
        phoneRules.put("261","^\\d+");                                                     //马达加斯加
        phoneRules.put("968","^\\d+");                                                     //阿曼
        phoneRules.put("58","^\\d+");                                                     //委内瑞拉
        phoneRules.put("57","^\\d+");                                                     //哥伦比亚
        phoneRules.put("967","^\\d+");                                                     //也门
        phoneRules.put("56","^\\d+");                                                     //智利
        phoneRules.put("966","^\\d+");                                                     //沙特阿拉伯
        phoneRules.put("965","^\\d+");                                                     //科威特
        phoneRules.put("55","^\\d+");                                                     //巴西
        phoneRules.put("964","^\\d+");                                                     //伊拉克
        phoneRules.put("963","^\\d+");                                                     //叙利亚
        phoneRules.put("962","^\\d+");                                                     //约旦
        phoneRules.put("961","^\\d+");                                                     //黎巴嫩
        phoneRules.put("960","^\\d+");                                                     //马尔代夫
        // "1809" is a four-digit key over "1" and maps to "^\\d+". The comment text names a
        // country that also appears in the comment on the "1" entry.
        phoneRules.put("1809","^\\d+");                                                     //多米尼加
        phoneRules.put("1890","^\\d+");                                                     //圣文森特
        phoneRules.put("64","^\\d+");                                                     //新西兰
        phoneRules.put("65","^\\d+");                                                     //新加坡
        phoneRules.put("62","^\\d+");                                                     //印度尼西亚
        phoneRules.put("63","^\\d+");                                                     //菲律宾
        phoneRules.put("268","^\\d+");                                                     //斯威士兰
        phoneRules.put("267","^\\d+");                                                     //博茨瓦纳
        phoneRules.put("60","^\\d+");                                                     //马来西亚
        phoneRules.put("266","^\\d+");                                                     //莱索托
        phoneRules.put("61","^\\d+");                                                     //澳大利亚
        phoneRules.put("265","^\\d+");                                                     //马拉维
        phoneRules.put("264","^\\d+");                                                     //纳米比亚
        phoneRules.put("49","^\\d+");                                                     //德国
        phoneRules.put("48","^\\d+");                                                     //波兰
        phoneRules.put("251","^\\d+");                                                     //埃塞俄比亚
        phoneRules.put("850","^\\d+");                                                     //朝鲜（北韩）
        phoneRules.put("252","^\\d+");                                                     //索马里
        // "852" and "853" are separate from "85", which has no entry. Trimming a code to fewer
        // digits before the lookup gives null rather than a fallback rule.
        phoneRules.put("852","^\\d+");                                                     //中国香港
        phoneRules.put("45","^\\d+");                                                     //丹麦
        phoneRules.put("44","^\\d+");                                                     //英国（大不列颠及北爱尔兰联合王国）
        phoneRules.put("47","^\\d+");                                                     //挪威
        phoneRules.put("853","^\\d+");                                                     //中国澳门
        phoneRules.put("46","^\\d+");                                                     //瑞典
        phoneRules.put("856","^\\d+");                                                     //老挝
        phoneRules.put("855","^\\d+");                                                     //柬埔寨
        // "1876" is the last four-digit key beginning with 1 in this method, and like the others
        // it maps to the loose pattern, not the ten-digit rule.
        phoneRules.put("1876","^\\d+");                                                     //牙买加
        phoneRules.put("350","^\\d+");                                                     //直布罗陀
        phoneRules.put("351","^\\d+");                                                     //葡萄牙
        phoneRules.put("353","^\\d+");                                                     //爱尔兰
        phoneRules.put("352","^\\d+");                                                     //卢森堡
        phoneRules.put("355","^\\d+");                                                     //阿尔巴尼亚
        phoneRules.put("354","^\\d+");                                                     //冰岛
        phoneRules.put("357","^\\d+");                                                     //塞浦路斯
        phoneRules.put("356","^\\d+");                                                     //马耳他
        // "\\d" in these patterns matches only ASCII 0 to 9 unless the caller compiles with
        // UNICODE_CHARACTER_CLASS, so digits from other scripts, such as full-width digits, fail
        // every rule here.
        phoneRules.put("359","^\\d+");                                                     //保加利亚
        phoneRules.put("358","^\\d+");                                                     //芬兰
        phoneRules.put("258","^\\d+");                                                     //莫桑比克
        phoneRules.put("51","^\\d+");                                                     //秘鲁
        phoneRules.put("257","^\\d+");                                                     //布隆迪
        phoneRules.put("52","^\\d+");                                                     //墨西哥
        phoneRules.put("53","^\\d+");                                                     //古巴
        phoneRules.put("54","^\\d+");                                                     //阿根廷
        phoneRules.put("254","^\\d+");                                                     //肯尼亚
        phoneRules.put("253","^\\d+");                                                     //吉布提
        phoneRules.put("256","^\\d+");                                                     //乌干达
        phoneRules.put("255","^\\d+");                                                     //坦桑尼亚
        // The map is returned as a plain mutable HashMap. A caller may add or override rules in
        // its own copy, and the next call to load starts again from these entries.
        return phoneRules;
    }

}
