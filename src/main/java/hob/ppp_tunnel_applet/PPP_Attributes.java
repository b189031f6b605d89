/*
 * Launch settings kept as static strings shared across the package: main fills the first eight
 * from command-line arguments, and initAttributes fills the rest from applet parameters when no
 * server entry name is already set.
 */
package hob.ppp_tunnel_applet;

class PPP_Attributes {
    public static String strl_progressbar;
    public static String strl_start_in_jws;
    public static String strl_boxmessage;
    public static String strl_install_html;

    public static String strl_user_id;
    public static String strl_password;
    public static String strl_www_folder;
    public static String strl_server_entry_name;

    public static String strl_nw_ip_range;
    public static String strl_nw_ip_port;
    public static String strl_nw_interval;
    public static String strl_nw_allow_private;

    public static String strl_nw_check_firewall;
    public static String strl_nw_enabled;
    public static String strl_password_instead_passticket;
    
    /**
     * Only initAttributes sets this; m_create_config_package decodes it into a passticket and a
     * user name.
     */
    public static String strl_cookie;
}
