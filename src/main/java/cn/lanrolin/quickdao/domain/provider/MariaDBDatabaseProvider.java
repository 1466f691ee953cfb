/*
 * Reuses all MySQL provider behaviour and overrides only the reported database name.
 */
package cn.lanrolin.quickdao.domain.provider;

public class MariaDBDatabaseProvider extends MySQLDatabaseProvider {

    @Override
    public String name() {
        return "mariadb";
    }
}
