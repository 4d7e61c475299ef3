/*
 * Builds the outgoing request packets for a control protocol, one method per request, and each
 * call returns a new XMapWritePacket without keeping any state between calls. The two keep-alive
 * methods write only a protocol id. Login writes its id followed by three plain strings. Every
 * other method writes the shared JSON-command id followed by a single string holding a JSON
 * object. That object always has a "cmd" name and, when the request takes arguments, a nested
 * "its" object holding them. Passwords go through XMapMd5 before they are written, and an empty
 * password is sent as an empty string.
 */
package android.zh.libxmap.command;

import android.zh.libxmap.ext.XMapMd5;
import android.zh.libxmap.pack.XMapWritePacket;
import android.zh.libxmap.protocol.EControlProtocolBase;

import org.json.JSONObject;

/**
 * The class has no fields, so its methods can be called in any order and one instance can build
 * every request.
 */
public class XMapCommand {

    /**
     * There is nothing to set up, because each method builds and returns its own local packet.
     */
    public XMapCommand() {

    }

    // /////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////keep alive///////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getKeep() throws Exception {

        // A capacity of 32 is the smallest in this class, since this request carries nothing after
        // its id.
        XMapWritePacket pk = new XMapWritePacket(32);
        pk.writeInit();
        // The keep-alive request is only this id, with no body. Both keep-alive ids use the ecpn
        // prefix, while every other request id here uses ecpu.
        pk.writeShort(EControlProtocolBase.ecpnCToSKeep);
        return pk;
    }

    public XMapWritePacket recvKeep() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(32);
        pk.writeInit();
        // The packet has the same shape as the one from getKeep but carries the Rtt id instead.
        // The two methods differ only in this constant, so swapping them changes which message the
        // peer receives.
        pk.writeShort(EControlProtocolBase.ecpnCToSKeepRtt);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////login/////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket login(String group_name, String password, String deviceName) throws Exception {

        String pass_md5;

        // A null password throws NullPointerException here, before any packet is built. An empty
        // password skips hashing, so the server receives an empty string rather than the hash of
        // one.
        if (password.equals("")) {
            pass_md5 = "";
        } else {
            // Only the hash is written, never the plain password.
            pass_md5 = XMapMd5.getMD5String(password);
        }

        // Login uses the plain binary layout rather than JSON, with 1024 as its capacity.
        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        // After the login id come three strings in a fixed order: group name, password hash,
        // device name. Whatever reads this packet depends on that order.
        pk.writeShort(EControlProtocolBase.ecpuCToSLogin);
        pk.writeString(group_name);
        pk.writeString(pass_md5);
        pk.writeString(deviceName);
        return pk;
    }

    public XMapWritePacket loginOut() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(512);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // Without an "its" object, the text is just {"cmd":"login_out"}. All JSON requests share
        // one protocol id, so this name is the only thing that tells them apart.
        obj.put("cmd", "login_out");

        String jstr = obj.toString();
        // writeInit runs a second time here, after the JSON text is built and just before the id
        // is written. Every JSON method below repeats this step, so the id is always the first
        // thing written after an init call.
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        // The whole JSON text goes in after the id as a single string field.
        pk.writeString(jstr);
        return pk;
    }

    public XMapWritePacket getProtocolVersion() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(512);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // The body is the same single field as in loginOut, with a different name and the same 512
        // capacity. The list and info requests that follow use 1024.
        obj.put("cmd", "protocol_version");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    public XMapWritePacket getProjectInfo() throws Exception {

        // This request takes no arguments and differs from the two before it only in its cmd name.
        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        obj.put("cmd", "project_info");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    public XMapWritePacket getWallList() throws Exception {

        // This is the plain form of the wall list request. getWallListCxt below sends the _c form,
        // which adds an index.
        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        obj.put("cmd", "wall_list");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////wall list///////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    // /////////wall list (by index)//////////////////
    public XMapWritePacket getWallListCxt(int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The _c suffix goes with an "its" object carrying an index. For example,
        // getWallListCxt(3) renders text such as {"cmd":"wall_list_c","its":{"index":3}}.
        obj.put("cmd", "wall_list_c");
        // "its" is attached before its fields are filled in. This still works because the outer
        // object keeps a reference to the same JSONObject and only renders it at toString, so
        // every field added later appears in the output.
        obj.put("its", its);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////wall element////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getWallElement(String filename) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This asks for wall elements by file. getWallElementByLabel sends the same cmd name with
        // a different key.
        obj.put("cmd", "wall_element");
        obj.put("its", its);
        // JSONObject.put with a null value removes the key, so a null filename sends an "its"
        // object with no "file" field rather than failing.
        its.put("file", filename);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // ///////////wall element (by index)////////////
    public XMapWritePacket getWallElementCxt(String filename, int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This request combines getWallElement's "file" field with the "index" field used by the
        // other _c requests.
        obj.put("cmd", "wall_element_c");
        obj.put("its", its);
        its.put("file", filename);
        // Both keys end up in the same "its" object, e.g. {"file":"w1","index":0} for ("w1", 0).
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////wall label ////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getWallElementByLabel(String label_name) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This uses the same cmd name as getWallElement. Only the key inside "its" ("label"
        // instead of "file") tells the server which lookup is meant, so both spellings must stay
        // exactly as written.
        obj.put("cmd", "wall_element");
        obj.put("its", its);
        its.put("label", label_name);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////// msddevice///////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getMSDDevice() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // The server acts on the string online_msd, not on the method name, so renaming the method
        // does not change the request.
        obj.put("cmd", "online_msd");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // ///////msd device (by index)///////////////
    public XMapWritePacket getMSDDeviceCxt(int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This is the index form of getMSDDevice and follows the same _c pattern, with the index
        // as the only field.
        obj.put("cmd", "online_msd_c");
        obj.put("its", its);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////user list///////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getUserList() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // This is a user list request with no arguments. getUserListCxt adds the index.
        obj.put("cmd", "user_list");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////user list (by index)//////////////
    public XMapWritePacket getUserListCxt(int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The cmd name takes the _c suffix and "its" carries only the index.
        obj.put("cmd", "user_list_c");
        obj.put("its", its);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////push type list//////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getPushGroup() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // This lists push groups. The group type strings taken by getPushDevList, addPushGroup and
        // deletePushGroup all go under the same "type" key.
        obj.put("cmd", "push_group");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // //////////////push type list (by index)///////////
    public XMapWritePacket getPushGroupCxt(int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This is the index form of push_group, built the same way as the other _c requests.
        obj.put("cmd", "push_group_c");
        obj.put("its", its);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////push dev list/////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getPushDevList(String group_type) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        obj.put("cmd", "push_dev");
        obj.put("its", its);
        // The group type goes under "type", the key that addPushGroup and deletePushGroup also
        // use.
        its.put("type", group_type);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // //////push dev list (by index)/////////////////
    public XMapWritePacket getPushDevListCxt(String group_type, int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // Both the type and the index are written. The type selects the group, as in
        // getPushDevList.
        obj.put("cmd", "push_dev_c");
        obj.put("its", its);
        its.put("type", group_type);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////add push group////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket addPushGroup(String pushType) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // Only the type is sent. No other field describes the new group.
        obj.put("cmd", "push_group_add");
        obj.put("its", its);
        its.put("type", pushType);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////delete push group/////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket deletePushGroup(String type) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This mirrors addPushGroup: the same "type" key with the _del cmd name.
        obj.put("cmd", "push_group_del");
        obj.put("its", its);
        its.put("type", type);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////add push device///////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket addPushDev(String pushType, String devType, String token, String description) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        obj.put("cmd", "push_dev_add");
        obj.put("its", its);
        its.put("type", pushType);
        // These fields use short key names: devType goes under "dev" and description under "desc".
        // modifyPushDev writes the same keys.
        its.put("dev", devType);
        its.put("token", token);
        its.put("desc", description);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////delete push device/////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket deletePushDev(String uniqueID) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        obj.put("cmd", "push_dev_del");
        obj.put("its", its);
        // A device is removed by its unique_id only, not by type or token.
        its.put("unique_id", uniqueID);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////modify push device////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket modifyPushDev(String unique_id, String dev, String token, String description) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The device is identified by unique_id, and dev, token and desc are written on every
        // call. A null argument drops its key, following JSONObject.put.
        obj.put("cmd", "push_dev_modify");
        obj.put("its", its);
        its.put("unique_id", unique_id);
        its.put("dev", dev);
        its.put("token", token);
        its.put("desc", description);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////control MSD device////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket controlMSDDev(String devname, String scene) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The device name and the scene string go under "devname" and "scene".
        obj.put("cmd", "msd_ctl_scene");
        obj.put("its", its);
        its.put("devname", devname);
        its.put("scene", scene);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////get MSD user data////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getMSDUData(String devname, String command, String parameter) throws Exception {

        // The capacity of 10240 is ten times the 1024 used by most requests here and is the
        // largest in this class.
        XMapWritePacket pk = new XMapWritePacket(10240);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        obj.put("cmd", "msd_udata");
        obj.put("its", its);
        its.put("devname", devname);
        // This inner "cmd" key sits inside "its" and is separate from the outer "cmd", which stays
        // msd_udata. For example, ("d1", "get", "x") renders
        // {"cmd":"msd_udata","its":{"devname":"d1","cmd":"get","param":"x"}}.
        its.put("cmd", command);
        its.put("param", parameter);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////dev label/////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket getDevLabel() throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        // This is a device label request with no arguments. getDevLabelCxt adds the index.
        obj.put("cmd", "dev_label");

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////dev label (by index)/////////////
    public XMapWritePacket getDevLabelCxt(int index) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The cmd name takes the _c suffix and "its" carries the index, as in the other paged
        // requests.
        obj.put("cmd", "dev_label_c");
        obj.put("its", its);
        its.put("index", index);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // ////////////////////////modify dev label////////////////////////////

    public XMapWritePacket modifyDevLabel(String unique_id, String devname, String label, String description) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // This has the same four-field layout as modifyPushDev, with "devname" and "label" in
        // place of "dev" and "token".
        obj.put("cmd", "dev_label_modify");
        obj.put("its", its);
        its.put("unique_id", unique_id);
        its.put("devname", devname);
        its.put("label", label);
        its.put("desc", description);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////delete dev label/////////////////////////
    public XMapWritePacket deleteDevLabel(String unique_id) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // A label is deleted by unique_id only, like a push device in deletePushDev.
        obj.put("cmd", "dev_label_del");
        obj.put("its", its);
        its.put("unique_id", unique_id);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////modify password/////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////
    public XMapWritePacket modifyPassword(String old_password, String new_password) throws Exception {

        String old_pass_md5;
        String new_pass_md5;

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        // Each password is checked separately. An empty one stays empty and a non-empty one
        // becomes its MD5 string, the same rule login uses. A null argument throws
        // NullPointerException here.
        if (!old_password.equals("")) {

            old_pass_md5 = XMapMd5.getMD5String(old_password);

        } else {

            old_pass_md5 = "";

        }

        // For example, modifyPassword("", "abc") sends "old" as an empty string and "new" as the
        // hash of "abc".
        if (!new_password.equals("")) {

            new_pass_md5 = XMapMd5.getMD5String(new_password);

        } else {

            new_pass_md5 = "";

        }

        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // Only the hashes reach the JSON, and the plain passwords are never written to the packet.
        obj.put("cmd", "my_password");
        obj.put("its", its);
        its.put("old", old_pass_md5);
        its.put("new", new_pass_md5);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

    // ////////////////////////////control box/////////////////////////////////
    public XMapWritePacket controlBox(String wall_filename, String cup_name) throws Exception {

        XMapWritePacket pk = new XMapWritePacket(1024);
        pk.writeInit();
        JSONObject obj = new JSONObject();
        JSONObject its = new JSONObject();
        // The box request names a wall file under "file" and puts the cup_name argument under
        // "name".
        obj.put("cmd", "box");
        obj.put("its", its);
        its.put("file", wall_filename);
        its.put("name", cup_name);

        String jstr = obj.toString();
        pk.writeInit();
        pk.writeShort(EControlProtocolBase.ecpuCToSJsonCommand);
        pk.writeString(jstr);
        return pk;
    }

}
