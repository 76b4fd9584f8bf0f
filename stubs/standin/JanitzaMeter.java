/*
 * Stand-in for a Janitza meter (UMG 96 or 503), a device that no machine here has: a Modbus TCP
 * server on port 502 at the address given, serving holding registers through j2mod's TCP slave.
 * Start: java -cp "target/net2dg.jar:target/lib/*" standin.JanitzaMeter 127.0.0.1 stubs/umg96.registers
 * The register file lists "register address = value" lines; unlisted registers read 0.
 */
package standin;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public class JanitzaMeter {

    private static final int PORT = 502;
    // connections that a client leaves open are closed once idle
    private static final int POOL_SIZE = 50;
    private static final int MAX_IDLE_SECONDS = 30;

    private final SimpleProcessImage registers = new SimpleProcessImage(1);

    public JanitzaMeter(String address) throws Exception {
        for (int i = 0; i < 65536; i++) {
            registers.addRegister(new SimpleRegister(0));
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName(address), PORT, POOL_SIZE, false,
                MAX_IDLE_SECONDS);
        slave.addProcessImage(1, registers);
        slave.open();
    }

    public void set(int register, int value) {
        registers.getRegister(register).setValue(value);
    }

    public void load(String registerFile) throws IOException {
        Properties file = new Properties();
        try (FileReader reader = new FileReader(registerFile)) {
            file.load(reader);
        }
        for (String register : file.stringPropertyNames()) {
            set(Integer.parseInt(register.trim()), Integer.parseInt(file.getProperty(register).trim()));
        }
    }

    public static void main(String[] args) throws Exception {
        new JanitzaMeter(args[0]).load(args[1]);
        System.out.println("Janitza meter stand-in on " + args[0] + ":" + PORT + " serving " + args[1]);
    }
}
