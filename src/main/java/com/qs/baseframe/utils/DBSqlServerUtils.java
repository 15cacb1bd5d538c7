/*
 * Opens a SQL Server connection through the jTDS JDBC driver, with a five-second login timeout. If
 * the driver class is missing, the error is logged and null is returned. Connection failures
 * propagate as SQLException.
 */
package com.qs.baseframe.utils;

import com.orhanobut.logger.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBSqlServerUtils {

    public static Connection getSQLConnection(String serverIp, int serverPort, String dbname, String username, String psw) throws SQLException {
        Connection conn = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // The timeout is set on DriverManager as a whole, so it also applies to any later
            // connection opened through it.
            DriverManager.setLoginTimeout(5);
            String url = "jdbc:jtds:sqlserver://" + serverIp + ":" + serverPort + "/" + dbname + ";useunicode=true;characterEncoding=UTF-8";
            conn = DriverManager.getConnection(url, username, psw);

        } catch (ClassNotFoundException e) {
            Logger.e("getSQLConnection error:" + Utils.getExceptionInfo(e));
        }
        return conn;
    }
}
