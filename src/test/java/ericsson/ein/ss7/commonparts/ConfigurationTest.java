/*
 * Tests that a message provider takes its users from a configuration file. The file can be an
 * ASCII cp.cnf naming modules and TCP addresses, an ASCII file with an unknown module name that
 * must be refused, or a binary file holding a CpRegistry serialized through ObjectFile.
 * fileProvider and write are public static helpers; CpManagerTest also uses write for its own
 * config file.
 */
package ericsson.ein.ss7.commonparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import ericsson.ein.ss7.commonparts.util.ObjectFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The factory singleton shared by every test and helper here.
     */
    static final CommonPartsFactory F = CommonPartsFactory.getInstance();

    /** A provider of a port owner configured by a file; logging off. */
    public static CpMessageProvider fileProvider(int owner, File file, int format) throws CpException
    {
        CpProviderData data = F.createCpProviderData(F.createCpPortOwner(owner, 0));
        data.setConfigMethod(CpProviderData.CONFIG_FILE);
        data.setConfigFileFormat(format);
        data.setConfigFile(file);
        data.setLogMethod(CpProviderData.LOG_OFF);
        return F.createProvider(data);
    }

    /**
     * Writes each line followed by a newline and replaces any earlier content, because FileWriter
     * opens without append. It returns the same file, so a call can sit directly inside
     * fileProvider's arguments.
     */
    public static File write(File file, String... lines) throws IOException
    {
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        return file;
    }

    @Test
    public void asciiFileNamesModules() throws Exception
    {
        // Declares the buffer size, which modules interact and where TCAP and USER01 listen,
        // between MSGBEGIN and MSGEND.
        File cnf = write(tmp.newFile("cp.cnf"), "MSGBEGIN", "MSGBUFSIZE 4000",
                         "MSGINTERACT USER01 USER01_0", "MSGINTERACT TCAP TCAP",
                         "MSGIPA TCAP 127.0.0.1 7001", "MSGIPA USER01 127.0.0.1 7002", "MSGEND");
        CpMessageProvider p = fileProvider(CpConst.USER01_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
        try {
            CpMessageUser tcap = p.findRemoteUser(CpConst.TCAP_ID, 0);
            assertEquals(CpConst.TCAP_ID, tcap.getPortOwnerId());
            assertEquals(CpConst.USER01_ID, p.findLocalUser(CpConst.USER01_ID).getPortOwnerId());
            // TCAP without an instance stands for every instance
            assertEquals(CpConst.TCAP_ID, p.findRemoteUser(CpConst.TCAP_ID, 7).getPortOwnerId());
        } finally {
            p.close();
        }
    }

    @Test
    public void unknownModuleIsRefused() throws Exception
    {
        File cnf = write(tmp.newFile("cp.cnf"), "MSGBEGIN", "MSGINTERACT NOSUCH TCAP",
                         "MSGIPA TCAP 127.0.0.1 7001", "MSGEND");
        CpMessageProvider p = fileProvider(CpConst.TCAP_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
        try {
            // The refusal is expected from this lookup rather than from provider creation, and it
            // must carry error code 1106.
            p.findAllUsers();
            fail("unknown module accepted");
        } catch (CpException e) {
            assertEquals(1106, e.getError());
        } finally {
            p.close();
        }
    }

    @Test
    public void binaryRegistryWrittenWithObjectFile() throws Exception
    {
        CpRegistry registry = new CpRegistry();
        CpPortOwner tcapOwner = F.createCpPortOwner(CpConst.TCAP_ID, 0);
        tcapOwner.addTcpAddress("127.0.0.1", 7001);
        registry.addUser(F.createCpMessageUser(CpConst.TCAP_ID, tcapOwner));
        registry.addUser(F.createCpMessageUser(CpConst.USER01_ID, F.createCpPortOwner(CpConst.USER01_ID, 0)));
        File file = tmp.newFile("einjcp.cnf");
        // A second ObjectFile on the same path starts the file anew on its first write, because
        // its append flag is still false. The empty registry written here is therefore
        // overwritten, and the file ends up holding only the two-user registry.
        new ObjectFile(file).writeObject(new CpRegistry()); // saved once before
        ObjectFile objectFile = new ObjectFile(file);
        objectFile.writeObject(registry);

        CpMessageProvider p = fileProvider(CpConst.USER01_ID, file, CpProviderData.FILE_FORMAT_BINARY);
        try {
            // Two users: TCAP with its TCP address, and USER01.
            assertEquals(2, p.findAllUsers().size());
            assertNotNull(p.findRemoteUser(CpConst.TCAP_ID, 0));
        } finally {
            p.close();
        }
    }
}
