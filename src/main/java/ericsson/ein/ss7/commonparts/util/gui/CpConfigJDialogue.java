/*
 * Swing dialog for editing a list of message users. Each user has a user id, an owner id, an
 * instance id and one or two TCP addresses. The form on the left builds a user, and "Add user"
 * appends it to the list on the right. Selecting a list row copies that user back into the form.
 * "Open..." replaces the whole list with the users of a registry read through CpConfiguration.
 * "Save..." builds a new CpRegistry from the list and writes it with ObjectFile. The m_cpUsers
 * array and the list model m_model are kept in step, so list row i always shows m_cpUsers[i].
 */
package ericsson.ein.ss7.commonparts.util.gui;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpConfiguration;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.CpRegistry;
import ericsson.ein.ss7.commonparts.CpTcpAddress;
import ericsson.ein.ss7.commonparts.UserInstance;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.util.ObjectFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal or modeless dialog that can also run alone through main. All state lives in the fields
 * below and changes only in the button and selection handlers.
 */
public class CpConfigJDialogue extends JDialog
{
    private JLabel m_userLabel;
    private JComboBox m_userComboBox;
    private JLabel m_ownerLabel;
    private JComboBox m_ownerComboBox;
    private JLabel m_instanceIdLabel;
    private JTextField m_instanceIdTextField;
    private JLabel m_hostLabel;
    private JTextField m_hostTextField;
    private JLabel m_portLabel;
    private JTextField m_portTextField;
    private JLabel m_hostLabel2;
    private JTextField m_hostTextField2;
    private JLabel m_portLabel2;
    private JTextField m_portTextField2;

    private JButton m_addButton;
    private JButton m_removeButton;
    private JButton m_saveButton;
    private JButton m_openButton;
    private JTextField m_statusTextField;
    private JLabel m_statusLabel;
    private JButton m_closeButton;
    private JScrollPane m_scrollPane;
    private JList m_userList;

    /**
     * Backing store for the listed users; only slots 0 to m_listEntries-1 are meaningful. Its
     * length starts at 303, is reset when a file is opened, and doubles when an add finds it full.
     */
    private CpMessageUser[] m_cpUsers = new CpMessageUser[303];

    /**
     * Number of users held, equal to the row count of m_model after each add, remove or open.
     */
    private int m_listEntries;

    private String[] m_userStrings;
    private ToggleSelectionModel m_selectModel;
    private DefaultListModel m_model;

    /**
     * Static, so every instance of the dialog shares one current file. Open, save and the
     * constructors all replace it, and the next file chooser starts from it.
     */
    private static File m_file;

    public CpConfigJDialogue(Frame parent, boolean modal)
    {
        // With no file given, the default is einjcpconfig.cnf in the working directory.
        this(parent, modal, new File(".", "einjcpconfig.cnf"));
    }

    public CpConfigJDialogue(Frame parent, boolean modal, File file)
    {
        super(parent, modal);
        m_file = file;
        initCpConfigJDialogue();
    }

    public CpConfigJDialogue(Frame parent, boolean modal, String[] files)
    {
        super(parent, modal);
        // files[0] names the config file and files[1] its directory. For example {"a.cnf", "conf"}
        // becomes conf/a.cnf, and {"a.cnf"} becomes ./a.cnf; any extra entries are ignored.
        if ((files == null) || (files.length == 0))
        {
            m_file = new File(".", "einjcpconfig.cnf");
        }
        else if (files.length == 1)
        {
            m_file = new File(".", files[0]);
        }
        else if (files.length > 1)
        {
            m_file = new File(files[1], files[0]);
        }
        initCpConfigJDialogue();
    }

    private void initCpConfigJDialogue()
    {
        setTitle("Java Common Part Configuration");

        getContentPane().setLayout(new BorderLayout());

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());
        m_statusTextField = new JTextField(30);
        m_statusTextField.setEditable(false);
        statusPanel.add(m_statusTextField, BorderLayout.CENTER);


        JPanel leftPanel = new JPanel();
        leftPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        JPanel userPanel = new JPanel();
        userPanel.setLayout(new BoxLayout(userPanel, BoxLayout.X_AXIS));
        // Every form row uses RIGHT_ALIGNMENT, so in the vertical leftPanel the rows line up on
        // their right edges. That keeps the fixed-width input fields in one column while the
        // labels differ in width.
        userPanel.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel ownerPanel = new JPanel();
        ownerPanel.setLayout(new BoxLayout(ownerPanel, BoxLayout.X_AXIS));
        ownerPanel.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel instancePanel = new JPanel();
        instancePanel.setLayout(new BoxLayout(instancePanel, BoxLayout.X_AXIS));
        instancePanel.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel hostPanel = new JPanel();
        hostPanel.setLayout(new BoxLayout(hostPanel, BoxLayout.X_AXIS));
        hostPanel.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel portPanel = new JPanel();
        portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.X_AXIS));
        portPanel.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel hostPanel2 = new JPanel();
        hostPanel2.setLayout(new BoxLayout(hostPanel2, BoxLayout.X_AXIS));
        hostPanel2.setAlignmentX(RIGHT_ALIGNMENT);

        JPanel portPanel2 = new JPanel();
        portPanel2.setLayout(new BoxLayout(portPanel2, BoxLayout.X_AXIS));
        portPanel2.setAlignmentX(RIGHT_ALIGNMENT);

        m_userLabel = new JLabel("User ID");
        m_userLabel.setAlignmentY(0.5f);
        m_ownerLabel = new JLabel("Owner ID");
        m_ownerLabel.setAlignmentY(0.5f);
        m_instanceIdLabel = new JLabel("Inst ID");
        m_instanceIdLabel.setAlignmentY(0.5f);
        m_hostLabel = new JLabel("Host");
        m_hostLabel.setAlignmentY(0.5f);
        m_portLabel = new JLabel("Port");
        m_portLabel.setAlignmentY(0.5f);

        m_hostLabel2 = new JLabel("Host 2nd");
        m_hostLabel2.setAlignmentY(0.5f);
        m_portLabel2 = new JLabel("Port 2nd");
        m_portLabel2.setAlignmentY(0.5f);

        m_userComboBox = new JComboBox();
        m_userComboBox.setAlignmentY(0.5f);
        m_userComboBox.setMaximumRowCount(15);
        setFixedSize(m_userComboBox, 120, 25);
        m_userComboBox.setEditable(true);
        // An editable combo also fires this event when the user types an entry and confirms it.
        // Typed text that ModuleIdConverter cannot convert is therefore replaced by the first
        // entry.
        m_userComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Unknown module id: fall back to the first entry
                String selected = (String)((JComboBox)e.getSource()).getSelectedItem();
                int ownerId = ModuleIdConverter.convert(selected);
                if(ownerId == -1)
                    m_userComboBox.setSelectedIndex(0);
            }
        });

        m_ownerComboBox = new JComboBox();
        m_ownerComboBox.setAlignmentY(0.5f);
        m_ownerComboBox.setMaximumRowCount(15);
        setFixedSize(m_ownerComboBox, 120, 25);
        m_ownerComboBox.setEditable(true);
        m_ownerComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Unknown module id: fall back to the first entry
                String selected = (String)((JComboBox)e.getSource()).getSelectedItem();
                int ownerId = ModuleIdConverter.convert(selected);
                if(ownerId == -1)
                    m_ownerComboBox.setSelectedIndex(0);
            }
        });

        // The instance id and both port fields use NIntegerDocument as their text model; the host
        // fields use the default document.
        m_instanceIdTextField = new JTextField(new NIntegerDocument(), "", 15);
        m_instanceIdTextField.setAlignmentY(0.5f);

        setFixedSize(m_instanceIdTextField, 120, 25);

        m_hostTextField = new JTextField(15);
        m_hostTextField.setAlignmentY(0.5f);

        setFixedSize(m_hostTextField, 120, 25);

        m_portTextField = new JTextField(new NIntegerDocument(), "", 15);
        m_portTextField.setAlignmentY(0.5f);

        setFixedSize(m_portTextField, 120, 25);

        m_hostTextField2 = new JTextField(15);
        m_hostTextField2.setAlignmentY(0.5f);

        setFixedSize(m_hostTextField2, 120, 25);

        m_portTextField2 = new JTextField(new NIntegerDocument(), "", 15);
        m_portTextField2.setAlignmentY(0.5f);

        setFixedSize(m_portTextField2, 120, 25);

        userPanel.add(m_userLabel);
        userPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        userPanel.add(m_userComboBox);
        // The combo must be filled only after its listener is attached. Adding the first item
        // selects it and fires the listener once with "SS7_BASE_ID".
        initCombo(m_userComboBox);
        ownerPanel.add(m_ownerLabel);
        ownerPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        ownerPanel.add(m_ownerComboBox);
        initCombo(m_ownerComboBox);
        instancePanel.add(m_instanceIdLabel);
        instancePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        instancePanel.add(m_instanceIdTextField);
        hostPanel.add(m_hostLabel);
        hostPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        hostPanel.add(m_hostTextField);
        portPanel.add(m_portLabel);
        portPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        portPanel.add(m_portTextField);
        hostPanel2.add(m_hostLabel2);
        hostPanel2.add(Box.createRigidArea(new Dimension(5, 0)));
        hostPanel2.add(m_hostTextField2);
        portPanel2.add(m_portLabel2);
        portPanel2.add(Box.createRigidArea(new Dimension(5, 0)));
        portPanel2.add(m_portTextField2);

        leftPanel.add(userPanel);
        // Two rigid areas stacked back to back give a 10-pixel gap after the user and owner rows.
        // Each of the other rows gets a single 5-pixel gap.
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(ownerPanel);
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(instancePanel);
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(hostPanel);
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(portPanel);
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(hostPanel2);
        leftPanel.add(Box.createRigidArea(new Dimension(0,5)));
        leftPanel.add(portPanel2);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        // Add the list component
        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BorderLayout());
        listPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        m_scrollPane = new JScrollPane();
        m_userList = new JList();
        m_selectModel = new ToggleSelectionModel();
        m_userList.setSelectionModel(m_selectModel);
        // The prototype value fixes the cell width to that of a 20-character string, so the list
        // width does not follow its contents.
        m_userList.setPrototypeCellValue("12345678901234567890");
        m_userList.setVisibleRowCount(8);
        m_userList.setDoubleBuffered(true);
        m_model = new DefaultListModel();
        m_userList.setModel(m_model);
        // setViewportView is the call that makes the list the visible child of the scroll pane.
        m_scrollPane.add(m_userList);
        m_scrollPane.setViewportView(m_userList);
        // Selection drives the form. An empty selection clears every field. A selected row is
        // looked up in m_model, and that index picks the user from the parallel m_cpUsers array.
        m_userList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                UserInstance compare = (UserInstance) m_userList.getSelectedValue();
                if (m_selectModel.isSelectionEmpty())
                {
                    clearUser();
                }
                else
                {
                    // indexOf matches by equals, so if two rows hold equal UserInstance values,
                    // the first of them is shown.
                    int i = m_model.indexOf((Object)compare);
                    showUser(m_cpUsers[i]);
                }
            }

        });
        listPanel.add(m_scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,0,10,0));

        rightPanel.setAlignmentX(LEFT_ALIGNMENT);

        JPanel subButtons1Panel = new JPanel();
        subButtons1Panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        subButtons1Panel.setAlignmentX(LEFT_ALIGNMENT);

        // Add button
        m_addButton = new JButton("Add user");
        m_addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                m_addButtonActionPerformed(evt);
            }
        });
        subButtons1Panel.add(m_addButton);

        // Remove button
        m_removeButton = new JButton("Remove user");
        m_removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                m_removeButtonActionPerformed(evt);
            }
        });
        subButtons1Panel.add(m_removeButton);


        JPanel subButtons2Panel = new JPanel();
        subButtons2Panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        subButtons2Panel.setAlignmentX(LEFT_ALIGNMENT);

        // Open button
        m_openButton = new JButton("Open...");
        m_openButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                m_openButtonActionPerformed(evt);
            }
        });
        subButtons2Panel.add(m_openButton);

        // Save button
        m_saveButton = new JButton("Save...");
        m_saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                m_saveButtonActionPerformed(evt);
            }
        });
        subButtons2Panel.add(m_saveButton);

        // Close button
        m_closeButton = new JButton("Close");
        m_closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                m_closeButtonActionPerformed(evt);
            }
        });
        subButtons2Panel.add(m_closeButton);

        buttonPanel.add(subButtons1Panel);
        buttonPanel.add(subButtons2Panel);

        rightPanel.add(listPanel, BorderLayout.CENTER);
        rightPanel.add(buttonPanel, BorderLayout.SOUTH);


        getContentPane().add(leftPanel, BorderLayout.WEST);
        getContentPane().add(rightPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Used for components where a strict size is required
     * @param component The component to set the size of.
     * @param width New set width
     * @param height new set height
     */
    private void setFixedSize(JComponent component, int width, int height)
    {
        // BoxLayout honours maximum sizes. Without an equal maximum, the fields would stretch to
        // the row width, and the labels and fields would no longer line up.
        component.setMinimumSize(new Dimension(width, height));
        component.setPreferredSize(new Dimension(width, height));
        component.setMaximumSize(new Dimension(width, height));
    }

    /**
     * Any key whose character is not a digit is consumed, and the field text is written back
     * unchanged. This leaves only digits typed in through this handler.
     */
    private void assureNumber(KeyEvent evt)
    {
        JTextField field = (JTextField)evt.getSource();

        String fieldText = field.getText();
        if(!Character.isDigit(evt.getKeyChar()))
        {
            evt.consume();
            field.setText(fieldText);
        }
    }

    /**
     * A successful open replaces the whole list. If CpConfiguration throws, the current list and
     * array stay as they were, but m_file already points at the chosen file.
     */
    private void m_openButtonActionPerformed(ActionEvent evt)
    {
        JFileChooser jFc = new JFileChooser(m_file.getPath());
        int status = jFc.showOpenDialog(getParent());
        if(status == JFileChooser.APPROVE_OPTION)
        {
            m_file = jFc.getSelectedFile();
            CpRegistry comp = null;
            try
            {
                CpConfiguration conf = new CpConfiguration(m_file);
                comp = conf.getRegistry();
            }
            catch (CpException e)
            {
                e.printStackTrace();
                m_statusTextField.setText("Error: failed to open.");
                return;
            }
            // The new array holds at least CpConst.MAX_ID_NR slots and never fewer than the users
            // to load. For example, if MAX_ID_NR were 100 and the file held 150 users, the length
            // would be 150.
            m_cpUsers = new CpMessageUser[Math.max(CpConst.MAX_ID_NR, comp.getAllUsers().size())];

            m_model.removeAllElements();
            m_listEntries = 0;
            // Users are copied in the iteration order of the sorted set. Row order after an open
            // therefore follows that ordering, not the order in which the users were first added.
            SortedSet<CpMessageUser> users = (SortedSet<CpMessageUser>) comp.getAllUsers();
            for (CpMessageUser user : users)
            {
                m_cpUsers[m_listEntries] = user;
                m_listEntries++;
                UserInstance compare = new UserInstance(new Integer(user.getUserId()), user.getInstanceId());
                m_model.addElement(compare);
            }
            m_statusTextField.setText("Success: opened config.");
        }

    }

    /**
     * Saving needs at least one user. The registry is rebuilt from scratch from the first
     * m_listEntries slots of m_cpUsers, so slots left over after a remove are never written.
     */
    private void m_saveButtonActionPerformed(ActionEvent evt)
    {
        if(m_listEntries == 0)
        {
            m_statusTextField.setText("Error: no users to save.");
            return;
        }
        JFileChooser jFc = new JFileChooser();
        jFc.setSelectedFile(m_file);
        int status = jFc.showSaveDialog(getParent());

        if(status == JFileChooser.APPROVE_OPTION)
        {
            m_file = jFc.getSelectedFile();
            // A fresh registry is used so that only the users now in the list reach the file,
            // whatever the last opened file held.
            CpRegistry comp = new CpRegistry();
            for(int i = 0; i< m_listEntries ; i++)
            {
                comp.addUser(m_cpUsers[i]);
            }
            try
            {
                ObjectFile obj = new ObjectFile(m_file);
                obj.writeObject(comp);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                m_statusTextField.setText("Error: saving config to file.");
                return;
            }
            m_statusTextField.setText("Success: saved config to file.");
        }
    }

    private void m_closeButtonActionPerformed(ActionEvent evt)
    {
        // Disposing a modal dialog ends the blocking setVisible(true) call, which is how main
        // reaches its exit.
        closeDialog(null);
    }

    private void m_removeButtonActionPerformed(ActionEvent evt)
    {
        // With nothing selected the button does nothing and leaves the status text unchanged.
        if(m_userList.getSelectedValue() != null)
        {
            UserInstance compare = (UserInstance)m_userList.getSelectedValue();
            if (compare != null)
            {
                removeUser(compare);
            }
        }
    }

    /**
     * Reads the form, checks in order that instance id, host and port are not empty, and stops
     * with an error status at the first empty one. It then builds the user with its addresses and
     * appends it to both the array and the list model. Duplicates are not checked, so the same
     * user and instance can be listed twice.
     */
    private void m_addButtonActionPerformed(ActionEvent evt)
    {
        // Get user and owner from combo boxes.
        String s_user = (String)m_userComboBox.getSelectedItem();
        String s_owner = (String)m_ownerComboBox.getSelectedItem();
        // The combo listeners reset unconvertible entries to the first item, so these conversions
        // normally act on one of the initCombo names.
        int userId = ModuleIdConverter.convert(s_user);
        int ownerId = ModuleIdConverter.convert(s_owner);

        // Get instance id, host and port
        if(m_instanceIdTextField.getText() == null ||
           m_instanceIdTextField.getText().equals(""))
        {
            m_statusTextField.setText("Error: instance id is empty.");
            return;
        }
        int instanceId = new Integer(m_instanceIdTextField.getText());

        if(m_hostTextField.getText() == null ||
           m_hostTextField.getText().equals(""))
        {
            m_statusTextField.setText("Error: host is empty.");
            return;
        }
        String host = m_hostTextField.getText();

        if(m_portTextField.getText() == null ||
           m_portTextField.getText().equals(""))
        {
            m_statusTextField.setText("Error: port is empty.");
            return;
        }
        int port = new Integer(m_portTextField.getText());

        // Get 2nd address if present, otherwise set it to non-valid values.
        String alternative_host = "";
        int alternative_port = 0;
        if(m_hostTextField2.getText() != null &&
           !m_hostTextField2.getText().equals(""))
        {
            alternative_host = m_hostTextField2.getText();

            if(m_portTextField2.getText() != null &&
               !m_portTextField2.getText().equals(""))
            {
                alternative_port = new Integer(m_portTextField2.getText());
            }
        }

        // Create the user.
        CpMessageUser user = CommonPartsFactory.getInstance().createCpMessageUser(userId, ownerId, instanceId);
        try
        {
            user.addTcpAddress(host, port);
            if(alternative_port != 0)
                user.addTcpAddress(alternative_host, alternative_port);
        }
        catch (CpException e)
        {
            m_statusTextField.setText("Error: Error in address.");
            return;
        }

        // Add to user list
        if(m_listEntries == m_cpUsers.length)
            m_cpUsers = java.util.Arrays.copyOf(m_cpUsers, 2 * m_listEntries);
        m_cpUsers[m_listEntries] = user;
        m_listEntries++;
        // The model row gets the same index as the array slot, which keeps the index lookup in the
        // selection listener valid.
        UserInstance compare = new UserInstance(new Integer(user.getUserId()), user.getInstanceId());
        m_model.addElement(compare);

        m_statusTextField.setText("Success: user added to list.");
    }

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt)
    {
        this.dispose();
    }

    /**
     * Nineteen fixed module-id names in a fixed order. Index 0, "SS7_BASE_ID", is the entry that
     * the combo listeners and clearUser fall back to.
     */
    private void initCombo(JComboBox combo)
    {
        combo.addItem("SS7_BASE_ID");
        combo.addItem("MAP_ID");
        combo.addItem("TCAP_ID");
        combo.addItem("ANSITCAP_ID");
        combo.addItem("SCCP_ID");
        combo.addItem("MTPL3_ID");
        combo.addItem("MGMT_ID");
        combo.addItem("ISUP_ID");
        combo.addItem("INAP_ID");
        combo.addItem("XMGMT_ID");
        combo.addItem("USER01_ID");
        combo.addItem("USER02_ID");
        combo.addItem("USER03_ID");
        combo.addItem("USER04_ID");
        combo.addItem("USER05_ID");
        combo.addItem("USER06_ID");
        combo.addItem("USER07_ID");
        combo.addItem("USER08_ID");
        combo.addItem("USER09_ID");
    }

    /**
     * Rebuilds every row of the list model from the array, so after a remove the rows again match
     * m_cpUsers index for index.
     */
    private void setupList()
    {
        m_model.removeAllElements();
        if(m_listEntries > 0)
        {
            for(int i = 0; i< m_listEntries ; i++)
            {
                UserInstance compare = new UserInstance(new Integer(m_cpUsers[i].getUserId()), m_cpUsers[i].getInstanceId());
                m_model.addElement(compare);
            }
        }
    }

    /**
     * Removes by shifting the later users down one slot, then rebuilding the model. For example,
     * with 3 entries and the selected row at index 1, index becomes 2, the loop copies slot 2 into
     * slot 1, and the count drops to 2.
     */
    private void removeUser(UserInstance compare)
    {
        if(m_listEntries > 0)
        {
            int index = m_model.indexOf((Object)compare);

            index++;
            for(int j = index; j< m_listEntries ; j++)
            {
                m_cpUsers[j-1] = m_cpUsers[j];
            }
            m_listEntries--;
            // The status is cleared only when an entry is actually removed.
            m_statusTextField.setText(null);
        }
        // Rebuilding the model also drops the selection, so the selection listener clears the
        // form.
        setupList();
    }

    /**
     * Copies one user into every form field. The owner combo shows the port owner id, and the
     * status line shows the user's toString text.
     */
    private void showUser(CpMessageUser user)
    {
        String s_user = ModuleIdConverter.convert(user.getUserId());
        // setSelectedItem on these combos fires their action listeners. A name that
        // ModuleIdConverter cannot convert back is therefore replaced by the first entry.
        m_userComboBox.setSelectedItem(s_user);
        String s_owner = ModuleIdConverter.convert(user.getPortOwnerId());
        m_ownerComboBox.setSelectedItem(s_owner);
        m_statusTextField.setText(user.toString());
        m_instanceIdTextField.setText(String.valueOf(user.getInstanceId()));
        m_hostTextField.setText(String.valueOf(user.getHost()));
        m_portTextField.setText(String.valueOf(user.getHostPort()));

        CpAddress[] addresses = user.getAllAddresses();
        // Only a non-null second entry from getAllAddresses fills the second host and port. It is
        // cast to CpTcpAddress, because add only ever creates TCP addresses. In every other case
        // both fields are emptied, so values from a previously shown user do not linger.
        if(addresses.length > 1 && addresses[1] != null)    // Set second address if available
        {
            m_hostTextField2.setText(String.valueOf(((CpTcpAddress)addresses[1]).getHost()));
            m_portTextField2.setText(String.valueOf(((CpTcpAddress)addresses[1]).getPort()));
        }
        else
        {
            m_hostTextField2.setText(null);
            m_portTextField2.setText(null);
        }
    }

    /**
     * Resets the combo boxes and clears all text fields.
     */
    private void clearUser()
    {
        // Index 0 relies on initCombo having filled both combos.
        m_userComboBox.setSelectedIndex(0);
        m_ownerComboBox.setSelectedIndex(0);
        m_statusTextField.setText(null);
        m_instanceIdTextField.setText(null);
        m_hostTextField.setText(null);
        m_portTextField.setText(null);
        m_hostTextField2.setText(null);
        m_portTextField2.setText(null);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // "-h" is recognised at any position, not only first. For example, "a.cnf -h" prints the
        // usage and exits without opening the dialog.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-h"))  // Only help parameter
            {
                System.out.println("Parameters: {config_filename} [path]");
                System.exit(0);
            }
        }

        // The dialog is modal with no parent, so setVisible blocks until it is disposed. The
        // following System.exit then ends the program even though Swing threads are still alive.
        new CpConfigJDialogue(null, true, args).setVisible(true);
        System.exit(0);
    }
}
