/*
 * Creates and seeds a local SQLite database that holds a two-level place list: a provinces table,
 * and a cities table whose pid column points at a province's pid. Callers get DbHelper as one
 * shared instance through getHelper. When the Android framework first opens the database and no
 * file exists, onCreate builds both tables. It then fills them by calling getPro and getCity with
 * the same database handle. Seeding splits each hard-coded tuple list and runs one INSERT per row.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * This version is passed to SQLiteOpenHelper. onUpgrade runs only when a larger value is
     * requested for an existing file.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "miwo.db";
    /**
     * getHelper sets this shared instance lazily. It keeps the Context it was first built with for
     * the life of the process.
     */
    public static DbHelper helper;
    private Context mContext;

    /**
     * Each province row keeps an autoincrement id plus a separate pid, which the seed data
     * supplies and city rows reference. SQLite accepts String as a declared type name for name.
     */
    private String CREATE_PROVENCE = "CREATE TABLE IF NOT EXISTS tb_provinces ( " +
            " id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " pid INTEGER" +
            "  not null, " +
            " name String NOT NULL" +
            "  " +
            " " +
            ");";

    /**
     * Each city has its own cid number and a pid. The pid holds its province's pid value, not the
     * province's id column.
     */
    private String CREATE_CITYS = "CREATE TABLE IF NOT EXISTS tb_cities ( " +
            " id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " cid INTEGER" +
            "  not null, " +
            " name String not null" +
            " " +
            " " +
            "," +
            "  pid INTEGER not null" +
            " );";

    /**
     * Lets callers choose the file name, cursor factory and version instead of DATABASE_NAME and
     * DATABASE_VERSION.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
        this.mContext = context;
    }

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers.
     * Once the instance exists, the context passed by later calls is ignored.
     */
    public static synchronized DbHelper getHelper(Context context) {

        if (helper == null) {
            helper = new DbHelper(context);
        }
        return helper;
    }


    /**
     * Inserts every province row into tb_provinces. It must run after CREATE_PROVENCE has been
     * executed. It uses the caller's db, so when called from onCreate the rows become part of the
     * framework's creation transaction.
     */
    public String getPro(SQLiteDatabase db) {
        String sql = "";
        String values ="(1, '北京'),(2, '天津'),(3, '河北'),(4, '山西'),(5, '内蒙古'),(6, '辽宁'),(7, '吉林'),(8, '黑龙江'),(9, '上海'),(10, '江苏'),(11, '浙江'),(12, '安徽'),(13, '福建'),(14, '江西'),(15, '山东'),(16, '河南'),(17, '湖北'),(18, '湖南'),(19, '广东'),(20, '广西'),(21, '海南'),(22, '重庆'),(23, '四川'),(24, '贵州'),(25, '云南'),(26, '西藏'),(27, '陕西'),(28, '甘肃'),(29, '青海'),(30, '宁夏'),(31, '新疆'),(32, '香港'),(33, '澳门'),(34, '台湾'";
        // Split into single value tuples and insert each row separately
        String[] tuples = values.split("\\)\\,");
        // Splitting on "),"" removes the closing parenthesis from each tuple. The literal also
        // ends without one, so every piece has the same shape.
        for (String tuple : tuples) {
            if (tuple != null) {
                // Worked example: "(2, 'X'),(3, 'Y'" splits into "(2, 'X'" and "(3, 'Y'". Adding
                // "); " then gives statements such as INSERT INTO tb_provinces (`pid`, `name`)
                // VALUES(2, 'X'); .
                tuple = tuple + "); ";
                String insert = "INSERT INTO tb_provinces (`pid`, `name`) VALUES" + tuple;
                // One execSQL per row. A malformed tuple throws SQLException and stops seeding
                // partway through.
                db.execSQL(insert);
            }
        }
        Log.e("sad", sql);

        return sql;


    }


    /**
     * Seeds tb_cities with the same split-and-insert pattern. Each tuple is (cid, name, pid), and
     * the third value is the owning province's pid. For example, tuples ending in 3 belong to
     * province pid 3, which gives cids 3 through 13, eleven rows.
     */
    public String getCity(SQLiteDatabase db) {
        new ArrayList<>();


        String sql = "";
        String values ="";


        // The cid numbers are not contiguous because a few values are skipped, so a cid cannot be
        // treated as a position in the list.
        values = "(1, '北京', 1),(2, '天津', 2),(3, '石家庄', 3),(4, '唐山', 3),(5, '秦皇岛', 3),(6, '邯郸', 3),(7, '邢台', 3),(8, '保定', 3),(9, '张家口', 3),(10, '承德', 3),(11, '沧州', 3),(12, '廊坊', 3),(13, '衡水', 3),(14, '太原', 4),(15, '大同', 4),(16, '阳泉', 4),(17, '长治', 4),(18, '晋城', 4),(19, '朔州', 4),(20, '晋中', 4),(21, '运城', 4),(22, '忻州', 4),(23, '临汾', 4),(24, '吕梁', 4),(25, '呼和浩特', 5),(26, '包头', 5),(27, '乌海', 5),(28, '赤峰', 5),(29, '通辽', 5),(30, '鄂尔多斯', 5),(31, '呼伦贝尔', 5),(32, '巴彦淖尔', 5),(33, '乌兰察布', 5),(34, '兴安盟', 5),(35, '锡林郭勒盟', 5),(36, '阿拉善盟', 5),(37, '沈阳', 6),(38, '大连', 6),(39, '鞍山', 6),(40, '抚顺', 6),(41, '本溪', 6),(42, '丹东', 6),(43, '锦州', 6),(44, '营口', 6),(45, '阜新', 6),(46, '辽阳', 6),(47, '盘锦', 6),(48, '铁岭', 6),(49, '朝阳', 6),(50, '葫芦岛', 6),(51, '长春', 7),(52, '吉林', 7),(53, '四平', 7),(54, '辽源', 7),(55, '通化', 7),(56, '白山', 7),(57, '松原', 7),(58, '白城', 7),(59, '延边朝鲜族自治州', 7),(60, '哈尔滨', 8),(61, '齐齐哈尔', 8),(62, '鸡西', 8),(63, '鹤岗', 8),(64, '双鸭山', 8),(65, '大庆', 8),(66, '伊春', 8),(67, '佳木斯', 8),(68, '七台河', 8),(69, '牡丹江', 8),(70, '黑河', 8),(71, '绥化', 8),(72, '大兴安岭地区', 8),(73, '上海', 9),(74, '南京', 10),(75, '无锡', 10),(76, '徐州', 10),(77, '常州', 10),(78, '苏州', 10),(79, '南通', 10),(80, '连云港', 10),(81, '淮安', 10),(82, '盐城', 10),(83, '扬州', 10),(84, '镇江', 10),(85, '泰州', 10),(86, '宿迁', 10),(87, '杭州', 11),(88, '宁波', 11),(89, '温州', 11),(90, '嘉兴', 11),(91, '湖州', 11),(92, '绍兴', 11),(93, '金华', 11),(94, '衢州', 11),(95, '舟山', 11),(96, '台州', 11),(97, '丽水', 11),(98, '合肥', 12),(99, '芜湖', 12),(100, '蚌埠', 12),(101, '淮南', 12),(102, '马鞍山', 12),(103, '淮北', 12),(104, '铜陵', 12),(105, '安庆', 12),(106, '黄山', 12),(107, '滁州', 12),(108, '阜阳', 12),(109, '宿州', 12),(110, '巢湖', 12),(111, '六安', 12),(112, '亳州', 12),(113, '池州', 12),(114, '宣城', 12),(115, '福州', 13),(116, '厦门', 13),(117, '莆田', 13),(118, '三明', 13),(119, '泉州', 13),(120, '漳州', 13),(121, '南平', 13),(122, '龙岩', 13),(123, '宁德', 13),(124, '南昌', 14),(125, '景德镇', 14),(126, '萍乡', 14),(127, '九江', 14),(128, '新余', 14),(129, '鹰潭', 14),(130, '赣州', 14),(131, '吉安', 14),(132, '宜春', 14),(133, '抚州', 14),(134, '上饶', 14),(135, '济南', 15),(136, '青岛', 15),(137, '淄博', 15),(138, '枣庄', 15),(139, '东营', 15),(140, '烟台', 15),(141, '潍坊', 15),(142, '济宁', 15),(143, '泰安', 15),(144, '威海', 15),(145, '日照', 15),(146, '莱芜', 15),(147, '临沂', 15),(148, '德州', 15),(149, '聊城', 15),(150, '滨州', 15),(151, '菏泽', 15),(152, '郑州', 16),(153, '开封', 16),(154, '洛阳', 16),(155, '平顶山', 16),(156, '安阳', 16),(157, '鹤壁', 16),(158, '新乡', 16),(159, '焦作', 16),(160, '济源', 16),(161, '濮阳', 16),(162, '许昌', 16),(163, '漯河', 16),(164, '三门峡', 16),(165, '南阳', 16),(166, '商丘', 16),(167, '信阳', 16),(168, '周口', 16),(169, '驻马店', 16),(170, '武汉', 17),(171, '黄石', 17),(172, '十堰', 17),(173, '宜昌', 17),(174, '襄阳', 17),(175, '鄂州', 17),(176, '荆门', 17),(177, '孝感', 17),(178, '荆州', 17),(179, '黄冈', 17),(180, '咸宁', 17),(181, '随州', 17),(182, '恩施土家族苗族自治州', 17),(184, '长沙', 18),(185, '株洲', 18),(186, '湘潭', 18),(187, '衡阳', 18),(188, '邵阳', 18),(189, '岳阳', 18),(190, '常德', 18),(191, '张家界', 18),(192, '益阳', 18),(193, '郴州', 18),(194, '永州', 18),(195, '怀化', 18),(196, '娄底', 18),(197, '湘西土家族苗族自治州', 18),(198, '广州', 19),(199, '韶关', 19),(200, '深圳', 19),(201, '珠海', 19),(202, '汕头', 19),(203, '佛山', 19),(204, '江门', 19),(205, '湛江', 19),(206, '茂名', 19),(207, '肇庆', 19),(208, '惠州', 19),(209, '梅州', 19),(210, '汕尾', 19),(211, '河源', 19),(212, '阳江', 19),(213, '清远', 19),(214, '潮州', 19),(215, '揭阳', 19),(216, '云浮', 19),(217, '东莞', 19),(218, '中山', 19),(219, '南宁', 20),(220, '柳州', 20),(221, '桂林', 20),(222, '梧州', 20),(223, '北海', 20),(224, '防城港', 20),(225, '钦州', 20),(226, '贵港', 20),(227, '玉林', 20),(228, '百色', 20),(229, '贺州', 20),(230, '河池', 20),(231, '来宾', 20),(232, '崇左', 20),(233, '海口', 21),(235, '三亚', 21),(236, '重庆', 22),(237, '成都', 23),(238, '自贡', 23),(239, '攀枝花', 23),(240, '泸州', 23),(241, '德阳', 23),(242, '绵阳', 23),(243, '广元', 23),(244, '遂宁', 23),(245, '内江', 23),(246, '乐山', 23),(247, '南充', 23),(248, '眉山', 23),(249, '宜宾', 23),(250, '广安', 23),(251, '达州', 23),(252, '雅安', 23),(253, '巴中', 23),(254, '资阳', 23),(255, '阿坝藏族羌族自治州', 23),(256, '甘孜藏族自治州', 23),(257, '凉山彝族自治州', 23),(258, '贵阳', 24),(259, '六盘水', 24),(260, '遵义', 24),(261, '安顺', 24),(262, '铜仁地区', 24),(263, '黔西南布依族苗族自治州', 24),(264, '毕节地区', 24),(265, '黔东南苗族侗族自治州', 24),(266, '黔南布依族苗族自治州', 24),(267, '昆明', 25),(268, '曲靖', 25),(269, '玉溪', 25),(270, '保山', 25),(271, '昭通', 25),(272, '丽江', 25),(273, '普洱', 25),(274, '临沧', 25),(275, '楚雄彝族自治州', 25),(276, '红河哈尼族彝族自治州', 25),(277, '文山壮族苗族自治州', 25),(278, '西双版纳傣族自治州', 25),(279, '大理白族自治州', 25),(280, '德宏傣族景颇族自治州', 25),(281, '怒江傈僳族自治州', 25),(282, '迪庆藏族自治州', 25),(283, '拉萨', 26),(284, '昌都地区', 26),(285, '山南地区', 26),(286, '日喀则地区', 26),(287, '那曲地区', 26),(288, '阿里地区', 26),(289, '林芝地区', 26),(290, '西安', 27),(291, '铜川', 27),(292, '宝鸡', 27),(293, '咸阳', 27),(294, '渭南', 27),(295, '延安', 27),(296, '汉中', 27),(297, '榆林', 27),(298, '安康', 27),(299, '商洛', 27),(300, '兰州', 28),(301, '嘉峪关', 28),(302, '金昌', 28),(303, '白银', 28),(304, '天水', 28),(305, '武威', 28),(306, '张掖', 28),(307, '平凉', 28),(308, '酒泉', 28),(309, '庆阳', 28),(310, '定西', 28),(311, '陇南', 28),(312, '临夏回族自治州', 28),(313, '甘南藏族自治州', 28),(314, '西宁', 29),(315, '海东地区', 29),(316, '海北藏族自治州', 29),(317, '黄南藏族自治州', 29),(318, '海南藏族自治州', 29),(319, '果洛藏族自治州', 29),(320, '玉树藏族自治州', 29),(321, '海西蒙古族藏族自治州', 29),(322, '银川', 30),(323, '石嘴山', 30),(324, '吴忠', 30),(325, '固原', 30),(326, '中卫', 30),(327, '乌鲁木齐', 31),(328, '克拉玛依', 31),(329, '吐鲁番地区', 31),(330, '哈密地区', 31),(331, '昌吉回族自治州', 31),(332, '博尔塔拉蒙古自治州', 31),(333, '巴音郭楞蒙古自治州', 31),(334, '阿克苏地区', 31),(335, '克孜勒苏柯尔克孜自治州', 31),(336, '喀什地区', 31),(337, '和田地区', 31),(338, '伊犁哈萨克自治州', 31),(339, '塔城地区', 31),(340, '阿勒泰地区', 31),(342, '香港', 32),(343, '澳门', 33),(344, '台湾', 34";
        // Split into single value tuples and insert each row separately
        String[] tuples = values.split("\\)\\,");
        for (String tuple : tuples) {
            if (tuple != null) {
                // As in getPro, the last tuple gets its only closing parenthesis here, and the
                // other tuples get back the one the split removed.
                tuple = tuple + "); ";
                String insert = "INSERT INTO tb_cities (`cid`, `name`, `pid`) VALUES" + tuple;
                db.execSQL(insert);
            }
        }
        Log.e("sad", sql);

        return sql;


    }


    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist. Both tables must
     * be created before the inserts, and provinces are seeded before the cities that refer to
     * them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_PROVENCE);
        db.execSQL(CREATE_CITYS);
        getPro(db);
        getCity(db);

    }

    /**
     * Called only when an existing file has a lower version than the one requested.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
