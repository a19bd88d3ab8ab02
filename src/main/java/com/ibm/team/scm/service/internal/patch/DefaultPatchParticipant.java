/*
 * Builds, stores and applies the per-item details of a patch: changes to a versionable's user
 * properties, and moves or renames of it. createChangeDetails compares the before and after states
 * that an ICurrentPatchContext supplies. serializeChangeDetails and deserializeChangeDetails write
 * and read the details as a versioned, counted binary stream, where each record holds an id, a
 * type code, a resolved flag and flags ahead of its type-specific fields. calculateChangeKind
 * rewrites each detail's flags by comparing it with the latest state. applyChangeDetailOperations
 * dispatches operation descriptors that resolve, mark, unmark or undo details by editing the
 * context's working copy, and a single shared instance comes from getInstance.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IPropertyChangeDetail;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.common.internal.dto2.MoveChangeDetail;
import com.ibm.team.scm.common.internal.dto2.PropertyChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

public class DefaultPatchParticipant
    implements IPatchParticipant, IChangeDetailSerializer
{

    /**
     * Written as the first int of every serialized batch; deserializeChangeDetails rejects any
     * other value, so changing it makes batches stored earlier unreadable.
     */
    private static final int VERSION = 1;
    /**
     * Type codes written per record by serializeChangeDetail and dispatched on by
     * deserializeChangeDetail(InputStream, int); both sides must keep the same code-to-type
     * mapping or stored records would be read as the wrong kind.
     */
    private static final int PROPERTY_CHANGE_TYPE = 1;
    private static final int MOVE_CHANGE_TYPE = 2;

    /**
     * Lazily created shared instance; the class has no instance fields, so sharing it carries no
     * state between callers.
     */
    private static DefaultPatchParticipant instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DefaultPatchParticipant getInstance()
    {
        if (instance == null)
        {
            instance = new DefaultPatchParticipant();
        }
        return instance;
    }

    /*
     * @see com.ibm.team.scm.service.internal.patch.IPatchParticipant#createChangeDetails(com.ibm.team.scm.common.IVersionableHandle,
     * com.ibm.team.scm.service.internal.patch.ICurrentPatchContext)
     */
    @Override
    public List<IChangeDetail> createChangeDetails(IVersionableHandle versionable, ICurrentPatchContext portingData) throws TeamRepositoryException
    {
        // Both states come from the context and either may be null; the private overload checks
        // for null only before comparing properties.
        IVersionable beforeState = portingData.getBeforeState(versionable);
        IVersionable afterState = portingData.getAfterState(versionable);

        boolean isMoveOrRename = portingData.isMoveOrRename(versionable);

        return createChangeDetails(beforeState, afterState, isMoveOrRename, portingData);
    }

    /**
     * Builds at most one move detail, plus one property detail per user-property key whose value
     * differs. Example: before {a=1,b=2} and after {a=1,c=3} yield a detail for b (before 2 only)
     * and one for c (after 3 only), none for a.
     */
    private List<IChangeDetail> createChangeDetails(IVersionable beforeState, IVersionable afterState, boolean isMoveOrRename,
        ICurrentPatchContext portingData) throws TeamRepositoryException
    {
        List<IChangeDetail> result = new ArrayList<IChangeDetail>();

        if (isMoveOrRename)
        {
            // The move path dereferences both states and their parents, so a caller passing
            // isMoveOrRename true needs non-null before and after states that have parents.
            MoveChangeDetail mcd = ScmDto2Factory.eINSTANCE.createMoveChangeDetail();
            mcd.setBeforeName(beforeState.getName());
            mcd.setAfterName(afterState.getName());
            mcd.setBeforeParentId(beforeState.getParent().getItemId());
            mcd.setAfterParentId(afterState.getParent().getItemId());

            // Parent paths are copied into the detail when the context knows them; a null path
            // leaves the detail's list as the factory created it.
            List<INameItemPair> beforePath = portingData.getPath(beforeState.getParent());
            if (beforePath != null)
            {
                mcd.getBeforeParentPath().addAll(beforePath);
            }

            List<INameItemPair> afterPath = portingData.getPath(afterState.getParent());
            if (afterPath != null)
            {
                mcd.getAfterParentPath().addAll(afterPath);
            }

            // Each detail gets a fresh id; getChangeDetail later finds details by this id when
            // operations are applied.
            mcd.setId(UUID.generate());

            result.add(mcd);
        }

        // User property changes are only recorded when both states are known.
        if (beforeState != null && afterState != null)
        {
            Map<String, String> beforeProperties = beforeState.getUserProperties();
            Map<String, String> afterProperties = afterState.getUserProperties();

            // The union of keys lets both additions and removals be seen; HashSet iteration order
            // leaves the order of property details in the result unspecified.
            Set<String> allKeys = new HashSet<String>();

            allKeys.addAll(beforeProperties.keySet());
            allKeys.addAll(afterProperties.keySet());

            for (String key : allKeys)
            {
                // A key present in both maps yields a detail only when the values differ per
                // valuesEqual, which also treats two null values as equal.
                if (beforeProperties.containsKey(key) && afterProperties.containsKey(key))
                {
                    String beforeValue = beforeProperties.get(key);
                    String afterValue = afterProperties.get(key);

                    if (!valuesEqual(beforeValue, afterValue))
                    {
                        // Create property change detail with both before and after values
                        PropertyChangeDetail pcd = ScmDto2Factory.eINSTANCE.createPropertyChangeDetail();
                        pcd.setPropertyName(key);
                        pcd.setBeforeValue(beforeValue);
                        pcd.setAfterValue(afterValue);
                        pcd.setId(UUID.generate());

                        result.add(pcd);
                    }
                }
                else if (beforeProperties.containsKey(key))
                {
                    // A key only in the before state is a removal, recorded with a null after
                    // value, which calculateChangeKind and resolveChangeDetail treat as removing
                    // the property.
                    String beforeValue = beforeProperties.get(key);

                    // Create property change detail with only before value
                    PropertyChangeDetail pcd = ScmDto2Factory.eINSTANCE.createPropertyChangeDetail();
                    pcd.setPropertyName(key);
                    pcd.setBeforeValue(beforeValue);
                    pcd.setId(UUID.generate());

                    result.add(pcd);
                }
                else if (afterProperties.containsKey(key))
                {
                    // A key only in the after state is an addition, recorded with a null before
                    // value.
                    String afterValue = afterProperties.get(key);

                    // Create property change detail with only after value
                    PropertyChangeDetail pcd = ScmDto2Factory.eINSTANCE.createPropertyChangeDetail();
                    pcd.setPropertyName(key);
                    pcd.setAfterValue(afterValue);
                    pcd.setId(UUID.generate());

                    result.add(pcd);
                }
            }
            // When either state is null, the result holds only the move detail, if any.
            return result;
        }

        return result;
    }

    /**
     * Null-aware string equality: the same reference (including both null) is equal, exactly one
     * null is not, otherwise String.equals decides.
     */
    private boolean valuesEqual(String beforeValue, String afterValue)
    {
        if (beforeValue == afterValue)
        {
            return true;
        }

        if (beforeValue == null || afterValue == null)
        {
            return false;
        }

        return beforeValue.equals(afterValue);
    }

    /**
     * Writes the batch header (VERSION, then the count) and hands each record to the given
     * serializer, so another serializer can change the record encoding while keeping this framing;
     * IOExceptions are wrapped in TeamRepositoryException.
     */
    public void serializeChangeDetails(IVersionableHandle versionable, Collection<IChangeDetail> details, IChangeDetailSerializer serializer,
        OutputStream output) throws TeamRepositoryException
    {
        // DataOutputStream writes straight through to the stream it wraps, so header bytes written
        // here and record bytes the serializer writes to the raw output stay in order.
        DataOutputStream dos = asDataOutputStream(output);

        try
        {
            // Write version number
            dos.writeInt(VERSION);
            // Write number of IChangeDetails
            dos.writeInt(details.size());

            // Exactly details.size() records must follow the count, because
            // deserializeChangeDetails reads that many and no more.
            for (IChangeDetail cd : details)
            {
                serializer.serializeChangeDetail(cd, output);
            }

        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e);
        }
    }

    /*
     * @see com.ibm.team.scm.service.internal.patch.IPatchParticipant#serializeChangeDetails(com.ibm.team.scm.common.IVersionableHandle,
     * java.util.Collection, java.io.OutputStream)
     */
    @Override
    public void serializeChangeDetails(IVersionableHandle versionable, Collection<IChangeDetail> details, OutputStream output)
        throws TeamRepositoryException
    {
        // Uses this instance as the record serializer.
        serializeChangeDetails(versionable, details, this, output);
    }

    /*
     * @see
     * com.ibm.team.scm.service.internal.patch.IChangeDetailSerializer#serializeChangeDetail(com.ibm.team.scm.common.IChangeDetail,
     * java.io.OutputStream)
     */
    @Override
    public void serializeChangeDetail(IChangeDetail cd, OutputStream output) throws IOException
    {
        // The record header order is id string, type code, resolved flag, flags int;
        // deserializeChangeDetail(InputStream) reads them back in this order, so the two must
        // change together.
        DataOutputStream dos = asDataOutputStream(output);

        // getChangeDetailType throws IllegalArgumentException for anything that is neither a
        // property nor a move detail, before any bytes are written.
        int type = getChangeDetailType(cd);
        // These casts need the ChangeDetail implementation, not just the IChangeDetail interface.
        boolean resolved = ((ChangeDetail) cd).isResolved();
        int kind = ((ChangeDetail) cd).getFlags();
        UUID id = cd.getId();

        dos.writeUTF(id.getUuidValue());
        dos.writeInt(type);
        dos.writeBoolean(resolved);
        dos.writeInt(kind);

        serializeChangeDetailFields(cd, output);
    }

    /*
     * @see
     * com.ibm.team.scm.service.internal.patch.IChangeDetailSerializer#deserializeChangeDetail(java.io.InputStream)
     */
    @Override
    public IChangeDetail deserializeChangeDetail(InputStream input) throws IOException
    {
        // Reads the header written by serializeChangeDetail, lets the type code pick the field
        // reader, and then sets id, resolved and flags on the object it returns.
        DataInputStream dis = asDataInputStream(input);
        String idString = dis.readUTF();
        UUID id = UUID.valueOf(idString);
        int type = dis.readInt();
        boolean resolved = dis.readBoolean();
        int kind = dis.readInt();

        // The same stream is passed on; asDataInputStream returns it unchanged when it is already
        // a DataInputStream, so the field reads continue right after the header.
        ChangeDetail detail = (ChangeDetail) deserializeChangeDetail(input, type);
        detail.setId(id);
        detail.setResolved(resolved);
        detail.setFlags(kind);
        return detail;
    }

    /**
     * Writes only the type-specific fields. A property record holds the name, then a presence
     * boolean and value for each of before and after; a move record holds both names, both parent
     * ids as UUID strings and both parent paths.
     */
    public void serializeChangeDetailFields(IChangeDetail cd, OutputStream output) throws IOException
    {
        DataOutputStream dos = asDataOutputStream(output);

        if (cd instanceof PropertyChangeDetail)
        {
            PropertyChangeDetail pcd = (PropertyChangeDetail) cd;

            dos.writeUTF(pcd.getPropertyName());

            // writeUTF cannot take null, hence a boolean marker before each optional value; the
            // property name itself is written without a marker.
            boolean hasBeforeValue = pcd.getBeforeValue() != null;
            dos.writeBoolean(hasBeforeValue);
            if (hasBeforeValue)
            {
                dos.writeUTF(pcd.getBeforeValue());
            }

            boolean hasAfterValue = pcd.getAfterValue() != null;
            dos.writeBoolean(hasAfterValue);
            if (hasAfterValue)
            {
                dos.writeUTF(pcd.getAfterValue());
            }

        }
        else if (cd instanceof MoveChangeDetail)
        {
            MoveChangeDetail mcd = (MoveChangeDetail) cd;

            // Move fields carry no presence markers, so names and parent ids must be non-null
            // here.
            dos.writeUTF(mcd.getBeforeName());
            dos.writeUTF(mcd.getAfterName());
            dos.writeUTF(mcd.getBeforeParentId().getUuidValue());
            dos.writeUTF(mcd.getAfterParentId().getUuidValue());

            // Before path first, then after path; deserializeChangeDetail reads them in the same
            // order.
            CurrentPatchHelper.serializeNameItemPairsPath(dos, mcd.getBeforeParentPath());
            CurrentPatchHelper.serializeNameItemPairsPath(dos, mcd.getAfterParentPath());
        }
        else
        {
            // Unknown IChangeDetail type
            throw new IllegalArgumentException(cd.getClass().getName());
        }
    }

    /**
     * Returns an existing DataOutputStream as is instead of stacking another wrapper on it.
     */
    public DataOutputStream asDataOutputStream(OutputStream output)
    {
        if (output instanceof DataOutputStream)
        {
            return (DataOutputStream) output;
        }
        return new DataOutputStream(output);
    }

    /**
     * Same reuse rule for input streams.
     */
    public DataInputStream asDataInputStream(InputStream input)
    {
        if (input instanceof DataInputStream)
        {
            return (DataInputStream) input;
        }
        return new DataInputStream(input);
    }

    /*
     * @see com.ibm.team.scm.service.internal.patch.IPatchParticipant#deserializeChangeDetails(com.ibm.team.scm.common.IVersionableHandle,
     * java.io.InputStream)
     */
    @Override
    public List<IChangeDetail> deserializeChangeDetails(IVersionableHandle versionable, InputStream input) throws TeamRepositoryException
    {
        return deserializeChangeDetails(versionable, this, input);
    }

    /**
     * Reads the header, rejects an unknown version with an unwrapped IllegalStateException, then
     * reads exactly count records through the serializer. Example: a stream holding version 1 and
     * count 2 gives a list of two details in stored order.
     */
    public List<IChangeDetail> deserializeChangeDetails(IVersionableHandle versionable, IChangeDetailSerializer serializer, InputStream input)
        throws TeamRepositoryException
    {
        List<IChangeDetail> result = new ArrayList<IChangeDetail>();
        DataInputStream dis = asDataInputStream(input);
        try
        {
            int version = dis.readInt();
            if (version != VERSION)
            {
                throw new IllegalStateException("Unknown change detail version: " + version);
            }
            // Read number of change details
            int count = dis.readInt();

            for (int i = 0; i < count; i++)
            {
                // The DataInputStream is handed on so nested reads share the same stream position.
                IChangeDetail cd = serializer.deserializeChangeDetail(dis);
                result.add(cd);
            }

        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e);
        }

        return result;
    }

    /**
     * Reads the fields for the given type code in the order serializeChangeDetailFields wrote
     * them; the returned detail has no id, resolved state or flags yet.
     */
    public IChangeDetail deserializeChangeDetail(InputStream input, int type) throws IOException
    {
        DataInputStream dis = asDataInputStream(input);

        if (type == PROPERTY_CHANGE_TYPE)
        {
            PropertyChangeDetail pcd = ScmDto2Factory.eINSTANCE.createPropertyChangeDetail();
            pcd.setPropertyName(dis.readUTF());

            // Presence booleans mirror the writer, so absent values stay unset.
            boolean hasBeforeValue = dis.readBoolean();
            if (hasBeforeValue)
            {
                pcd.setBeforeValue(dis.readUTF());
            }

            boolean hasAfterValue = dis.readBoolean();
            if (hasAfterValue)
            {
                pcd.setAfterValue(dis.readUTF());
            }

            return pcd;
        }
        else if (type == MOVE_CHANGE_TYPE)
        {
            MoveChangeDetail mcd = ScmDto2Factory.eINSTANCE.createMoveChangeDetail();

            mcd.setBeforeName(dis.readUTF());
            mcd.setAfterName(dis.readUTF());
            mcd.setBeforeParentId(UUID.valueOf(dis.readUTF()));
            mcd.setAfterParentId(UUID.valueOf(dis.readUTF()));

            // A null path leaves the detail's list as the factory created it.
            List<INameItemPair> beforePath = CurrentPatchHelper.deserializeNameItemPairPath(dis);
            if (beforePath != null)
            {
                mcd.getBeforeParentPath().addAll(beforePath);
            }
            List<INameItemPair> afterPath = CurrentPatchHelper.deserializeNameItemPairPath(dis);
            if (afterPath != null)
            {
                mcd.getAfterParentPath().addAll(afterPath);
            }

            return mcd;
        }
        else
        {
            // Any other code means the stream does not match this format, so reading stops with
            // IllegalStateException.
            throw new IllegalStateException("Unknown change detail type: " + type);
        }
    }

    /**
     * Maps a detail by interface to its stored type code; the property check comes first, so it
     * wins for an object that implements both interfaces.
     */
    public int getChangeDetailType(IChangeDetail changeDetail)
    {
        if (changeDetail instanceof IPropertyChangeDetail)
        {
            return PROPERTY_CHANGE_TYPE;
        }
        if (changeDetail instanceof IMoveChangeDetail)
        {
            return MOVE_CHANGE_TYPE;
        }
        throw new IllegalArgumentException("Unknown change detail type: " + changeDetail.getClass().getName());
    }

    /*
     * @see
     * com.ibm.team.scm.service.internal.patch.IPatchParticipant#updateChangeDetails(com.ibm.team.scm.common.IVersionableChange,
     * com.ibm.team.scm.service.internal.patch.ICurrentPatchContext)
     */
    @Override
    public boolean updateChangeDetails(IVersionableChange change, ICurrentPatchContext portingData) throws TeamRepositoryException
    {
        // Recomputes the flags of every detail in the change without stopping early, and reports
        // whether any detail's flags were altered.
        boolean changed = false;

        for (IChangeDetail detail : change.getChanges())
        {
            if (calculateChangeKind(change.getVersionable(), detail, portingData))
            {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Compares the detail with the latest state from the context and stores 0, 1 or 2 as the
     * detail's flags, returning true only when this differs from the old flags.
     */
    public boolean calculateChangeKind(IVersionableHandle handle, IChangeDetail detail, ICurrentPatchContext portingData)
        throws TeamRepositoryException
    {
        IVersionable configurationState = portingData.getLatestState(handle);
        // Starts at 0, which is kept when the detail is already applied or applies cleanly.
        int newKind = 0;

        if (detail instanceof IPropertyChangeDetail)
        {
            IPropertyChangeDetail pcd = (IPropertyChangeDetail) detail;

            // With no latest state the value is 2, the same value the move branch uses for a
            // missing state or a name collision.
            if (configurationState == null)
            {
                newKind |= 2;
            }
            else if (configurationState.getUserProperties().containsKey(pcd.getPropertyName()))
            {
                String configValue = configurationState.getUserProperties().get(pcd.getPropertyName());
                String beforeValue = pcd.getBeforeValue();
                String afterValue = pcd.getAfterValue();

                // If the latest value equals the after value or the before value, the result is 0,
                // otherwise 1. Example: before "a", after "b", latest "c" gives 1; latest "b"
                // gives 0.
                if (configValue.equals(afterValue))
                {
                    // This change is already applied so there is no need to
                    // flag it.
                    newKind |= 0;
                }
                else if (configValue.equals(beforeValue))
                {
                    newKind |= 0;
                }
                else
                {
                    newKind |= 1;
                }
            }
            else
            {
                // There is no such user property in the configuration.
                // If this change detail adds the user property, then we
                // don't do anything. Otherwise we report a conflict.
                if (pcd.getBeforeValue() != null)
                {
                    // The property is missing from the latest state: a detail that adds it (null
                    // before value) stays 0, while one that changes or removes it gets 1.
                    newKind |= 1;
                }
            }
        }
        else if (detail instanceof MoveChangeDetail)
        {
            MoveChangeDetail mcd = (MoveChangeDetail) detail;

            // Rename and move are derived from the detail's stored names and parents.
            boolean isRename = !mcd.getBeforeName().equals(mcd.getAfterName());
            boolean isMove = !(mcd.getBeforeParent().sameItemId(mcd.getAfterParent()));

            // A missing latest state gives 2; the next branch assigns 2 outright to a move whose
            // after-parent path hint is null, whatever else holds.
            if (configurationState == null)
            {
                newKind |= 2;
            }
            else if (isMove && mcd.getAfterParentPathHint() == null)
            {
                // Moving from invisible area
                newKind = 2;
            }
            else
            {
                // Only the parts of the move or rename not yet present in the latest state are
                // pending; if neither is pending, newKind stays 0.
                boolean needsMove = isMove && !configurationState.getParent().sameItemId(mcd.getAfterParent());
                boolean needsRename = isRename && !configurationState.getName().equals(mcd.getAfterName());

                if (needsMove || needsRename)
                {
                    // The target combines the detail's after value for the pending part with the
                    // latest value for the part already in place. Example: rename pending and
                    // parent already right gives the latest parent plus the after name.
                    IFolderHandle targetParent;

                    if (needsMove)
                    {
                        targetParent = mcd.getAfterParent();
                    }
                    else
                    {
                        targetParent = configurationState.getParent();
                    }

                    String targetName;

                    if (needsRename)
                    {
                        targetName = mcd.getAfterName();
                    }
                    else
                    {
                        targetName = configurationState.getName();
                    }

                    // Looks for another versionable already holding the target name in the target
                    // folder.
                    IVersionableHandle collision = portingData.findVersionable(targetParent, targetName);

                    boolean beforeValuesMatch = configurationState.getParent().sameItemId(mcd.getBeforeParent())
                        && configurationState.getName().equals(mcd.getBeforeName());

                    // Latest location equal to the detail's before location with no collision
                    // gives 0; a different location with no collision gives 1; a collision gives
                    // 2.
                    if (beforeValuesMatch && collision == null)
                    {
                        newKind = 0;
                    }
                    else if (collision == null)
                    {
                        newKind = 1;
                    }
                    else
                    {
                        // There is a name collision
                        newKind = 2;
                    }
                }
            }
        }

        // Flags are written only when they differ, so the return value signals a real change.
        if (newKind != ((ChangeDetail) detail).getFlags())
        {
            ((ChangeDetail) detail).setFlags(newKind);
            return true;
        }

        return false;
    }

    /*
     * @see
     * com.ibm.team.scm.service.internal.patch.IPatchParticipant#applyChangeDetailOperations(com.ibm.team.scm.common.IVersionableChange,
     * java.util.Collection, com.ibm.team.scm.service.internal.patch.ICurrentPatchContext)
     */
    @Override
    public void applyChangeDetailOperations(IVersionableChange versionableChange, Collection<ICurrentPatchOperationDescriptor> detailOps,
        ICurrentPatchContext versionablePortingData) throws TeamRepositoryException
    {
        // Each descriptor names one detail by id; getChangeDetail throws IllegalArgumentException
        // for a missing one, which stops the loop with earlier operations already applied.
        for (ICurrentPatchOperationDescriptor op : detailOps)
        {
            IChangeDetail detail = getChangeDetail(versionableChange, op);
            applyChangeDetailOperation(versionableChange.getVersionable(), detail, op.getKind(), op.getFlags(), versionablePortingData);
        }
    }

    /**
     * Finds the detail by the descriptor's change detail id; a null id and an unknown id both
     * raise IllegalArgumentException.
     */
    public IChangeDetail getChangeDetail(IVersionableChange versionableChange, ICurrentPatchOperationDescriptor op)
    {
        if (op.getChangeDetailId() == null)
        {
            throw new IllegalArgumentException(NLS.bind("Operation is missing change detail id {0}", op.getChangeId()));
        }

        IChangeDetail changeDetail = versionableChange.getChangeDetail(op.getChangeDetailId());

        if (changeDetail == null)
        {
            throw new IllegalArgumentException(NLS.bind("Change detail for id {0} could not be found for versionable with id {1}", op
                .getChangeDetailId().getUuidValue(), versionableChange.getId()));
        }

        return changeDetail;
    }

    /**
     * Dispatches on the operation kind. Kinds 1 and 4 resolve against the latest state, with and
     * without resolveWithProposed. Kind 2 marks the detail resolved and sets 0x400 in its flags
     * without editing anything. Kind 3 unmarks it, reporting an error unless that 0x400 bit was
     * set. Kind 5 undoes it. Other kinds do nothing.
     */
    public void applyChangeDetailOperation(IVersionableHandle versionable, IChangeDetail detail, int kind, int flags,
        ICurrentPatchContext versionablePortingData) throws TeamRepositoryException
    {
        switch (kind)
        {
            case 1:
                // Resolved is set only when resolveChangeDetail reports success; on failure the
                // previous resolved value stays.
                if (resolveChangeDetail(versionable, detail, true, flags, versionablePortingData))
                {
                    ((ChangeDetail) detail).setResolved(true);
                }
                break;

            case 2:
                // An already resolved detail is left alone, so the 0x400 bit is added only when
                // kind 2 itself does the resolving.
                if (!detail.isResolved())
                {
                    ((ChangeDetail) detail).setResolved(true);
                    ((ChangeDetail) detail).setFlags(detail.getFlags() | 0x400);
                }
                break;

            case 3:
                // Only resolved details change; the error is reported when the resolved state did
                // not come from kind 2, yet resolved is cleared either way.
                if (detail.isResolved())
                {
                    if ((detail.getFlags() & 0x400) == 0)
                    {
                        versionablePortingData.reportError(NLS.bind(Messages.getString("CurrentPatchContext.1"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                    }
                    ((ChangeDetail) detail).setResolved(false);
                }
                break;

            case 4:
                if (resolveChangeDetail(versionable, detail, false, flags, versionablePortingData))
                {
                    ((ChangeDetail) detail).setResolved(true);
                }
                break;

            case 5:
                // On failure resolved is left unchanged.
                if (undoChangeDetail(versionable, detail, flags, versionablePortingData))
                {
                    ((ChangeDetail) detail).setResolved(false);
                }
                break;

            default:
        }
    }

    /**
     * Moves the working copy back toward the configuration state for what the detail changed,
     * returning true when nothing needs doing or the undo succeeds, and false after reporting an
     * error. Bit 1 of flags is force, which allows the undo even when the latest state has drifted
     * from the detail's after value.
     */
    public boolean undoChangeDetail(IVersionableHandle versionable, IChangeDetail detail, int flags, ICurrentPatchContext versionablePortingData)
        throws TeamRepositoryException
    {
        boolean force = (flags & 1) != 0;

        IVersionable configurationState = versionablePortingData.getConfigurationState(versionable);

        // Both the configuration state and the latest state are needed; without either, an error
        // is reported and false returned.
        if (configurationState == null)
        {
            versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPatchParticipant.0"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
            return false;
        }

        IVersionable latest = versionablePortingData.getLatestState(versionable);

        if (latest == null)
        {
            versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPortingParticipant.0"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
            return false;
        }

        // A latest state with the same state id as the configuration state leaves nothing to undo
        // for any kind of detail.
        if (latest.sameStateId(configurationState))
        {
            // No undo necessary
            return true;
        }

        if (detail instanceof IPropertyChangeDetail)
        {
            IPropertyChangeDetail pcd = (IPropertyChangeDetail) detail;

            /*
             * We have the following cases:
             * 
             * 1.) The latest state has the same value as the configuration
             * state. There is nothing to do as everything is already in the
             * expected state.
             * 
             * 2.) The latest value does not match the after value of the
             * change detail and the force flag is not set. This is a conflict.
             * 
             * 3.) Otherwise the property of the working copy is reset to the
             * configuration state value.
             */

            String currentValue = latest.getUserProperties().get(pcd.getPropertyName());
            // A null value means the property is absent in that state.
            String startingValue = configurationState.getUserProperties().get(pcd.getPropertyName());

            if (propertyValuesEqual(currentValue, startingValue))
            {
                // No undo necessary
                return true;
            }

            // Example: configuration "a", detail after "b", latest "c": without force this is a
            // conflict; with force the working copy is reset to "a".
            if (!propertyValuesEqual(currentValue, pcd.getAfterValue()) && !force)
            {
                versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPortingParticipant.1"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                return false;
            }

            // set the property value of the working copy to the one of the
            // configuration state
            IVersionable workingCopy = versionablePortingData.getWorkingCopy(versionable);

            // A property absent from the configuration is removed rather than set to null.
            if (startingValue == null)
            {
                workingCopy.removeUserProperty(pcd.getPropertyName());
            }
            else
            {
                workingCopy.setUserProperty(pcd.getPropertyName(), startingValue);
            }

            return true;
        }
        else if (detail instanceof IMoveChangeDetail)
        {
            IMoveChangeDetail mcd = (IMoveChangeDetail) detail;

            /*
             * A move is undone if the detail records a move and the latest
             * parent differs from the configuration parent; a rename is undone
             * if the detail records a rename and the latest name differs from
             * the configuration name.
             * 
             * If the latest parent and name do not match the detail's after
             * parent and name, the artifact was also changed some other way.
             * This is a conflict unless the force flag is set.
             */

            boolean resolved = true;

            // The detail's own move and rename flags limit the undo; a parent change that this
            // detail did not record is left alone.
            boolean needsMove = mcd.isMove() && !latest.getParent().sameItemId(configurationState.getParent());
            boolean needsRename = mcd.isRename() && !latest.getName().equals(configurationState.getName());

            if (needsMove || needsRename)
            {
                // Target parent and name take the configuration values for the parts being undone
                // and the latest values for the rest.
                IFolderHandle targetParent;
                if (needsMove)
                {
                    targetParent = configurationState.getParent();
                }
                else
                {
                    targetParent = latest.getParent();
                }
                String targetName;
                if (needsRename)
                {
                    targetName = configurationState.getName();
                }
                else
                {
                    targetName = latest.getName();
                }

                // Checks that the latest location still equals the detail's after location; any
                // drift is a conflict unless force is set.
                boolean afterValuesMatch = latest.getParent().sameItemId(mcd.getAfterParent()) && latest.getName().equals(mcd.getAfterName());

                if (!afterValuesMatch && !force)
                {
                    // conflict:
                    resolved = false;
                    versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPortingParticipant.2"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                }
                else
                {
                    // move
                    IVersionable workingCopy = versionablePortingData.getWorkingCopy(versionable);

                    if (needsMove)
                    {
                        workingCopy.setParent(targetParent);
                    }
                    if (needsRename)
                    {
                        workingCopy.setName(targetName);
                    }

                    // record the move of the working copy in the porting data
                    ((CurrentPatchContext) versionablePortingData).handleMove(workingCopy);
                }
            }

            // True unless the conflict branch ran.
            return resolved;
        }
        else
        {
            // Only property and move details are handled.
            throw new IllegalArgumentException(NLS.bind("Unknown change detail type {0}", detail.getClass()));
        }
    }

    /**
     * Attempt to resolve @detail by checking the latest state of the
     * versionable against the change detail's before and after values. If
     * @resolveWithProposed is set, the conflict is resolved in favor of the
     * change detail's after values where possible.
     */
    public boolean resolveChangeDetail(IVersionableHandle versionable, IChangeDetail detail, boolean resolveWithProposed, int flags,
        ICurrentPatchContext versionablePortingData) throws TeamRepositoryException
    {
        boolean resolved = false;

        // Bit 1 of flags is force and bit 2 is bestEffort; bestEffort suppresses most error
        // reports and, for moves, the orphan exception, leaving only a false result.
        boolean force = (flags & 1) != 0;
        boolean bestEffort = (flags & 2) != 0;

        if (detail instanceof IPropertyChangeDetail)
        {
            resolved = false;

            IPropertyChangeDetail pcd = (IPropertyChangeDetail) detail;

            IVersionable latest = versionablePortingData.getLatestState(versionable);

            if (latest == null)
            {
                // With no latest state the detail stays unresolved; the error is skipped only for
                // a best-effort resolve without resolveWithProposed.
                if (resolveWithProposed || !bestEffort)
                {
                    versionablePortingData.reportError(NLS
                        .bind(Messages.getString("DefaultPortingParticipant.4"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                }
            }
            else
            {
                /*
                 * If the latest value of the property matches what this
                 * propertyChangeDetail expects as after state, then the change
                 * is already applied. Otherwise we have 3 cases:
                 * 
                 * 1.) The latest value is the same as this change expects as
                 * its before state (or resolveWithProposed is forced). The
                 * after value is applied to the working copy.
                 * 
                 * 2.) With resolveWithProposed, if the configuration state has
                 * the same property value as the latest state, the after value
                 * is applied to the working copy; otherwise a conflict is
                 * reported.
                 * 
                 * 3.) Otherwise a conflict is reported unless bestEffort is
                 * set.
                 */

                String currentValue = latest.getUserProperties().get(pcd.getPropertyName());

                // Checks in order: already applied; clean apply or forced proposed; proposed while
                // the latest value still equals the configuration value; otherwise conflict.
                // Example: before "a", after "b", latest "a" sets "b" on the working copy, and
                // latest "c" with configuration "c" under resolveWithProposed also sets "b".
                if (propertyValuesEqual(currentValue, pcd.getAfterValue()))
                {
                    resolved = true; // unchanged
                }
                else if (propertyValuesEqual(currentValue, pcd.getBeforeValue()) || (resolveWithProposed && force))
                {
                    // these change details are applied to the session's fresh
                    // working copy
                    IVersionable workingCopy = versionablePortingData.getWorkingCopy(versionable);

                    // A null after value means the detail removes the property.
                    if (pcd.getAfterValue() == null)
                    {
                        workingCopy.removeUserProperty(pcd.getPropertyName());
                    }
                    else
                    {
                        workingCopy.setUserProperty(pcd.getPropertyName(), pcd.getAfterValue());
                    }

                    resolved = true;
                }
                else if (resolveWithProposed)
                {
                    // This path needs the context to return a configuration state, because its
                    // properties are read directly.
                    IVersionable configurationState = versionablePortingData.getConfigurationState(versionable);

                    if (propertyValuesEqual(currentValue, configurationState.getUserProperties().get(pcd.getPropertyName())))
                    {
                        // these change details are applied to the session's
                        // fresh working copy
                        IVersionable workingCopy = versionablePortingData.getWorkingCopy(versionable);

                        if (pcd.getAfterValue() == null)
                        {
                            workingCopy.removeUserProperty(pcd.getPropertyName());
                        }
                        else
                        {
                            workingCopy.setUserProperty(pcd.getPropertyName(), pcd.getAfterValue());
                        }

                        resolved = true;
                    }
                    else
                    {
                        versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPortingParticipant.5"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                    }
                }
                else if (!bestEffort)
                {
                    // Without bestEffort a mismatch is reported; resolved stays false either way.
                    versionablePortingData.reportError(NLS.bind(Messages.getString("DefaultPortingParticipant.6"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                }
            }

            return resolved;
        }
        else if (detail instanceof IMoveChangeDetail)
        {
            // The move branch starts resolved, so a detail with nothing pending counts as resolved
            // without any edit.
            resolved = true;

            IMoveChangeDetail mcd = (IMoveChangeDetail) detail;

            IVersionable latest = versionablePortingData.getLatestState(versionable);

            if (latest == null)
            {
                // we don't have the latest state of the artifact so we don't
                // know which move or rename has to be applied.
                if (resolveWithProposed || !bestEffort)
                {
                    versionablePortingData.reportError(NLS
                        .bind(Messages.getString("DefaultPortingParticipant.7"), versionablePortingData.getLabelFor(versionable))); //$NON-NLS-1$
                }
                resolved = false;
            }
            else
            {
                // Pending parts are the detail's move or rename not yet present in the latest
                // state; if neither is pending, the detail is already applied.
                boolean needsMove = mcd.isMove() && !latest.getParent().sameItemId(mcd.getAfterParent());
                boolean needsRename = mcd.isRename() && !latest.getName().equals(mcd.getAfterName());

                if (needsMove || needsRename)
                {
                    // The target takes the detail's after values for pending parts and the latest
                    // values for the rest.
                    IFolderHandle targetParent;

                    if (needsMove)
                    {
                        targetParent = mcd.getAfterParent();
                    }
                    else
                    {
                        targetParent = latest.getParent();
                    }

                    String targetName;

                    if (needsRename)
                    {
                        targetName = mcd.getAfterName();
                    }
                    else
                    {
                        targetName = latest.getName();
                    }

                    // A missing target folder fails the detail; without bestEffort it throws
                    // ProducesOrphansInConfigurationException, which also ends the loop in
                    // applyChangeDetailOperations.
                    if (!versionablePortingData.exists(targetParent))
                    {
                        resolved = false;

                        if (!bestEffort)
                        {
                            // the target parent does not exist, so the move
                            // would orphan the artifact.
                            throw new ProducesOrphansInConfigurationException(NLS.bind(Messages.getString("DefaultPatchParticipant.1"), //$NON-NLS-1$
                                versionablePortingData.getLabelFor(versionable)));
                        }
                    }
                    else
                    {
                        // A non-null result is another versionable already at the target name.
                        IVersionableHandle collision = versionablePortingData.findVersionable(targetParent, targetName);

                        boolean beforeValuesMatch = latest.getParent().sameItemId(mcd.getBeforeParent())
                            && latest.getName().equals(mcd.getBeforeName());

                        // detect if the parent changed since the
                        // configuration state

                        IVersionable configurationState = versionablePortingData.getConfigurationState(versionable);

                        // hasChange compares only parents, so a rename made since the
                        // configuration state does not set it.
                        boolean hasChange = !configurationState.getParent().sameItemId(latest.getParent());

                        // Applies when the latest state matches the before location with no
                        // collision, or on a proposed resolve that is forced or has no parent
                        // change and no collision. Example: latest parent differs from
                        // configuration, no collision, not forced: the proposed resolve falls to
                        // the bestEffort or error branch.
                        if ((beforeValuesMatch && collision == null) || (resolveWithProposed && (force || (!hasChange && collision == null))))
                        {
                            // A forced proposed resolve that meets a collision leaves the working
                            // copy untouched but still returns true.
                            if (collision == null)
                            {
                                IVersionable workingCopy = versionablePortingData.getWorkingCopy(versionable);

                                if (needsMove)
                                {
                                    workingCopy.setParent(targetParent);
                                }

                                if (needsRename)
                                {
                                    workingCopy.setName(targetName);
                                }

                                // record the move of the working copy in the
                                // porting data
                                ((CurrentPatchContext) versionablePortingData).handleMove(workingCopy);
                            }
                        }
                        else if (bestEffort)
                        {
                            /*
                             * The detail cannot be applied: the latest state
                             * does not match the before state, or there is a
                             * name collision.
                             */
                            resolved = false;
                        }
                        else
                        {
                            // The collision message takes priority; otherwise the message depends
                            // on whether this was a proposed resolve.
                            String errorString;
                            if (collision != null)
                            {
                                errorString = Messages.getString("DefaultPortingParticipant.10");//$NON-NLS-1$
                            }
                            else
                            {
                                if (resolveWithProposed)
                                    errorString = Messages.getString("DefaultPortingParticipant.8"); //$NON-NLS-1$
                                else
                                    errorString = Messages.getString("DefaultPortingParticipant.9"); //$NON-NLS-1$
                            }

                            versionablePortingData.reportError(NLS.bind(errorString, versionablePortingData.getLabelFor(versionable)));
                        }
                    }
                }
            }

            return resolved;
        }
        else
        {
            throw new IllegalArgumentException(NLS.bind("Unknown change detail type {0}", detail.getClass()));
        }
    }

    /**
     * Same null-aware equality as valuesEqual: both null counts as equal, so an absent property
     * matches a null detail value.
     */
    private boolean propertyValuesEqual(String currentValue, String afterValue)
    {
        if (currentValue == afterValue)
        {
            return true;
        }

        if (currentValue == null || afterValue == null)
        {
            return false;
        }

        return currentValue.equals(afterValue);
    }

}
