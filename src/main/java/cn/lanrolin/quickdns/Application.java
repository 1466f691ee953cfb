/*
 * Starts the application from the command line. Help and version requests print and exit at once.
 * If no config.json exists in the working directory, or install mode is requested, a separate
 * install server runs first and main waits on a latch until it finishes. The config file is then
 * loaded into the shared static properties, and the web server is built from them.
 */
package cn.lanrolin.quickdns;

import cn.lanrolin.quickdns.config.QuickDNSConfig;
import cn.lanrolin.quickdns.config.QuickDNSServerConfig;
import cn.lanrolin.quickdns.domain.QuickDNSConfigProperties;
import cn.lanrolin.quickdns.install.InstallServerCommand;
import cn.lanrolin.quickdns.util.CommonUtil;
import cn.lanrolin.quickserver.QuickServer;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {
    /**
     * Shared by main and readConfigFile, which logs a warning when the config file is missing and
     * an info line when it loads it.
     */
    private static Logger logger = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) throws IOException, ParseException, InterruptedException {
        Options options = getOptions();
        CommandLineParser commandLineParser = new DefaultParser();
        // The third argument makes the parser stop at the first unrecognised token rather than
        // throw, so stray arguments do not abort startup.
        CommandLine commandLine = commandLineParser.parse(options, args, true);

        if(commandLine.hasOption("help")) {
            new HelpFormatter().printHelp("java -jar quickdns.jar", options);
            return;
        }
        if(commandLine.hasOption("v")) {
            System.out.println(Application.class.getPackage().getImplementationVersion());
            return;
        }

        // The same working-directory path is rebuilt in readConfigFile, so both must change
        // together.
        Path configFilePath = Paths.get(System.getProperty("user.dir") + "/config.json");
        if(Files.notExists(configFilePath) || commandLine.hasOption("i")) {
            // The latch is handed only to the install server, so await below blocks main until
            // that server counts it down.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            int i=0;
            int port = 54321;
            // Probes upward from 54321 for a free port, at most 100 steps; for example, if 54321
            // and 54322 are taken, the port ends at 54323. If every probe hits a busy port, the
            // loop stops at 54421 without testing it.
            while(i<100 && CommonUtil.hasPortUsed("0.0.0.0", port)){
                port++;
                i++;
            }
            // An explicit -p value replaces the probed port without any availability check; a
            // non-numeric value throws NumberFormatException.
            if(commandLine.hasOption("p")) {
                port = Integer.parseInt(commandLine.getOptionValue("p"));
            }
            InstallServerCommand.startInstallServer(port,countDownLatch);
            countDownLatch.await();
        }

        // This must run before the server is built, because the next line reads the web port from
        // the static properties and the registered Spring configuration reads the same object.
        readConfigFile();

        QuickServer quickServer = QuickServer.newInstance().port(QuickDNSServerConfig.quickDNSConfigProperties.webListenPort).register(QuickDNSConfig.class).keepAlive(false);
        //与logback.xml中的日志文件一致
        quickServer.logFilePath("logs/quickdns.{yyyy-MM-dd}.log");
        String mode = System.getProperty("mode");
        // The mode comes from a JVM system property, not a command-line option: dev serves files
        // straight from the source tree under the working directory, any other value uses the path
        // prefix.
        if("dev".equalsIgnoreCase(mode)) {
            quickServer.staticResourcePath(System.getProperty("user.dir") + "/src/main/resources/static/quickdns");
        } else {
            quickServer.staticResourcePathPrefix("/static/quickdns");
        }
        quickServer.start();
    }

    /**
     * 读取配置文件
     */
    public static void readConfigFile() throws IOException {
        // When the file is missing, this returns without touching the static properties, so the
        // default instance created in QuickDNSServerConfig stays in use.
        Path configFilePath = Paths.get(System.getProperty("user.dir") + "/config.json");
        if(Files.notExists(configFilePath)) {
            logger.warn("[配置文件不存在]{}", configFilePath);
            return;
        }
        logger.info("[加载配置文件]路径:{}",configFilePath);
        String content = new String(Files.readAllBytes(configFilePath), StandardCharsets.UTF_8);
        // This replaces the whole properties object, so any object read before this call keeps the
        // old values.
        QuickDNSServerConfig.quickDNSConfigProperties = JSON.parseObject(content).toJavaObject(QuickDNSConfigProperties.class);
    }

    private static Options getOptions() {
        Options options = new Options();
        options.addOption("help","show help");
        options.addOption(Option.builder("i").argName("install mode").longOpt("install").desc("start install mode").build());
        // Although the type is declared Integer, main reads the raw string and parses it itself.
        options.addOption(Option.builder("p").argName("install listen port").hasArg(true).type(Integer.class).longOpt("port").desc("specify install listen port").build());
        options.addOption(Option.builder("v").argName("version").longOpt("version").desc("current version").build());
        return options;
    }
}
