/*
 * Defines the mod's custom network payloads. Each one is a record with its fields, a static Type
 * built by typeOf from a short path, and a StreamCodec that writes those fields to a buffer and
 * reads them back. Most codecs are built from ByteBufCodecs primitives, using map for a single
 * field or StreamCodec.composite for several; in composite, the order of the codec-and-getter
 * pairs is the byte order on the wire. The rest are hand-written encode and decode pairs, and each
 * one must read fields in exactly the order it writes them. Each type() method returns its
 * record's own TYPE. Only DuelInvite needs a RegistryFriendlyByteBuf, because it encodes item
 * stacks; every other codec works on a plain ByteBuf.
 */
package com.qualador.eminence.network;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.duel.DuelRules;
import com.qualador.eminence.duel.Duels;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Toate pachetele rețelei, fiecare cu tipul și codec-ul propriu.
 */
public final class Payloads {

    /**
     * Payloads only holds the nested types, the shared SLOTS codec and typeOf, so it is never
     * instantiated.
     */
    private Payloads() {}

    /**
     * Generic so that each TYPE field infers T from its own declaration. The path goes through
     * EminenceMod.id, and the result is the identifier the payload travels under. Renaming a path
     * therefore breaks compatibility with a peer that still uses the old one. Every path passed in
     * this class is distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(EminenceMod.id(path));
    }

    /** Cere activarea abilitatii din slotul dat. */
    public record Cast(int slot) implements CustomPacketPayload {
        /**
         * The path "cast" becomes this payload's identifier, and type() returns this same
         * instance.
         */
        public static final Type<Cast> TYPE = typeOf("cast");
        /**
         * VAR_INT spends one byte on slots 0 to 127 and two bytes up to 16383. A negative slot
         * costs five bytes, and the codec does not reject it.
         */
        public static final StreamCodec<ByteBuf, Cast> CODEC =
                ByteBufCodecs.VAR_INT.map(Cast::new, Cast::slot);

        /**
         * The record hands back its own TYPE so the network layer pairs it with this record's
         * codec and not with another payload's.
         */
        @Override
        public Type<Cast> type() {
            return TYPE;
        }
    }

    /** Rostogolire în direcția dată. */
    public record Roll(int dir) implements CustomPacketPayload {
        /**
         * Shares Cast's wire shape (one varint) but has its own path, so the two never decode as
         * each other.
         */
        public static final Type<Roll> TYPE = typeOf("roll");
        /**
         * The codec accepts any int for dir; it does not check a range.
         */
        public static final StreamCodec<ByteBuf, Roll> CODEC =
                ByteBufCodecs.VAR_INT.map(Roll::new, Roll::dir);

        @Override
        public Type<Roll> type() {
            return TYPE;
        }
    }

    /** Eliberează canalizarea din slotul dat. */
    public record Release(int slot) implements CustomPacketPayload {
        /**
         * Same one-varint layout as Cast; only the path "release" tells them apart on the wire.
         */
        public static final Type<Release> TYPE = typeOf("release");
        public static final StreamCodec<ByteBuf, Release> CODEC =
                ByteBufCodecs.VAR_INT.map(Release::new, Release::slot);

        @Override
        public Type<Release> type() {
            return TYPE;
        }
    }

    /** Alegerea personajului. */
    public record SelectCharacter(String id) implements CustomPacketPayload {
        public static final Type<SelectCharacter> TYPE = typeOf("select_character");
        /**
         * STRING_UTF8 writes a varint byte length followed by the UTF-8 bytes and uses the
         * library's default maximum length, so a longer id fails to encode or decode. The codec
         * does not check the id against any list.
         */
        public static final StreamCodec<ByteBuf, SelectCharacter> CODEC =
                ByteBufCodecs.STRING_UTF8.map(SelectCharacter::new, SelectCharacter::id);

        @Override
        public Type<SelectCharacter> type() {
            return TYPE;
        }
    }

    /** Deblochează un nod din arborele de abilități. */
    public record UnlockSkill(String node) implements CustomPacketPayload {
        /**
         * The node name is sent as a free string; any validation has to happen in whatever handles
         * the payload.
         */
        public static final Type<UnlockSkill> TYPE = typeOf("unlock_skill");
        public static final StreamCodec<ByteBuf, UnlockSkill> CODEC =
                ByteBufCodecs.STRING_UTF8.map(UnlockSkill::new, UnlockSkill::node);

        @Override
        public Type<UnlockSkill> type() {
            return TYPE;
        }
    }

    /** Acțiunea jucătorului pe un artefact. */
    public record ArtifactAction(BlockPos pos, int action, String arg) implements CustomPacketPayload {
        public static final Type<ArtifactAction> TYPE = typeOf("artifact_action");
        /**
         * composite writes pos, then action, then arg, and decode reads them in the same order.
         * BlockPos.STREAM_CODEC packs the position into one long (8 bytes), so a short arg keeps
         * the whole payload around ten bytes.
         */
        public static final StreamCodec<ByteBuf, ArtifactAction> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ArtifactAction::pos,
                ByteBufCodecs.VAR_INT, ArtifactAction::action,
                ByteBufCodecs.STRING_UTF8, ArtifactAction::arg,
                ArtifactAction::new);

        @Override
        public Type<ArtifactAction> type() {
            return TYPE;
        }
    }

    /** Deschide artefactul de la poziția dată. */
    public record OpenArtifact(BlockPos pos) implements CustomPacketPayload {
        /**
         * Carries only a position. For example, a request for the block at 10, 64, -3 is those
         * coordinates packed into the same 8-byte long used by ArtifactAction.
         */
        public static final Type<OpenArtifact> TYPE = typeOf("open_artifact");
        public static final StreamCodec<ByteBuf, OpenArtifact> CODEC =
                BlockPos.STREAM_CODEC.map(OpenArtifact::new, OpenArtifact::pos);

        @Override
        public Type<OpenArtifact> type() {
            return TYPE;
        }
    }

    /** Cerere de rebirth. */
    public record RebirthRequest(boolean confirm) implements CustomPacketPayload {
        /**
         * The path is "rebirth", not the record's name, so renaming the record does not change the
         * wire identifier.
         */
        public static final Type<RebirthRequest> TYPE = typeOf("rebirth");
        /**
         * BOOL is one byte. Whatever handles the request decides what a false confirm means.
         */
        public static final StreamCodec<ByteBuf, RebirthRequest> CODEC =
                ByteBufCodecs.BOOL.map(RebirthRequest::new, RebirthRequest::confirm);

        @Override
        public Type<RebirthRequest> type() {
            return TYPE;
        }
    }

    /** Comută modul de spargere a blocurilor. */
    public record ToggleBreaking(boolean on) implements CustomPacketPayload {
        public static final Type<ToggleBreaking> TYPE = typeOf("toggle_breaking");
        /**
         * A single boolean byte; the payload carries the new state rather than a toggle command,
         * so repeating it is harmless to the encoding.
         */
        public static final StreamCodec<ByteBuf, ToggleBreaking> CODEC =
                ByteBufCodecs.BOOL.map(ToggleBreaking::new, ToggleBreaking::on);

        @Override
        public Type<ToggleBreaking> type() {
            return TYPE;
        }
    }

    /** Comută regenerarea: true = hrană. */
    public record ToggleRegen(boolean food) implements CustomPacketPayload {
        public static final Type<ToggleRegen> TYPE = typeOf("toggle_regen");
        /**
         * One byte on the wire, like every single-boolean payload here.
         */
        public static final StreamCodec<ByteBuf, ToggleRegen> CODEC =
                ByteBufCodecs.BOOL.map(ToggleRegen::new, ToggleRegen::food);

        @Override
        public Type<ToggleRegen> type() {
            return TYPE;
        }
    }

    /** Cere deschiderea meniului de afiliere. */
    public record OpenFaction(boolean open) implements CustomPacketPayload {
        /**
         * The boolean is the only field, so this payload is one byte after its identifier.
         */
        public static final Type<OpenFaction> TYPE = typeOf("open_faction");
        public static final StreamCodec<ByteBuf, OpenFaction> CODEC =
                ByteBufCodecs.BOOL.map(OpenFaction::new, OpenFaction::open);

        @Override
        public Type<OpenFaction> type() {
            return TYPE;
        }
    }

    /** Alegerea afilierii. */
    public record ChooseFaction(String faction) implements CustomPacketPayload {
        public static final Type<ChooseFaction> TYPE = typeOf("choose_faction");
        /**
         * The faction name is free-form text here; the codec does not check it against any list.
         */
        public static final StreamCodec<ByteBuf, ChooseFaction> CODEC =
                ByteBufCodecs.STRING_UTF8.map(ChooseFaction::new, ChooseFaction::faction);

        @Override
        public Type<ChooseFaction> type() {
            return TYPE;
        }
    }

    /** Comută Void Step. */
    public record VoidStep(boolean on) implements CustomPacketPayload {
        public static final Type<VoidStep> TYPE = typeOf("void_step");
        /**
         * One boolean byte, in the same layout as ToggleBreaking and ToggleGear but under the path
         * "void_step".
         */
        public static final StreamCodec<ByteBuf, VoidStep> CODEC =
                ByteBufCodecs.BOOL.map(VoidStep::new, VoidStep::on);

        @Override
        public Type<VoidStep> type() {
            return TYPE;
        }
    }

    /** Comută modul echipamentului. */
    public record ToggleGear(boolean on) implements CustomPacketPayload {
        public static final Type<ToggleGear> TYPE = typeOf("toggle_gear");
        /**
         * Shares VoidStep's one-byte layout; only the path "toggle_gear" distinguishes them.
         */
        public static final StreamCodec<ByteBuf, ToggleGear> CODEC =
                ByteBufCodecs.BOOL.map(ToggleGear::new, ToggleGear::on);

        @Override
        public Type<ToggleGear> type() {
            return TYPE;
        }
    }

    /** Sincronizare completă a datelor jucătorului. */
    public record SyncData(CompoundTag data) implements CustomPacketPayload {
        public static final Type<SyncData> TYPE = typeOf("sync_data");
        /**
         * COMPOUND_TAG writes the whole tag as binary NBT, so the packet grows with the amount of
         * player data it holds.
         */
        public static final StreamCodec<ByteBuf, SyncData> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(SyncData::new, SyncData::data);

        @Override
        public Type<SyncData> type() {
            return TYPE;
        }
    }

    /** Mana curentă, resursa și starea canalizării active. */
    public record Status(float mana, float resource, String channel, int channelTick, int channelTotal)
            implements CustomPacketPayload {
        public static final Type<Status> TYPE = typeOf("status");
        /**
         * Field order on the wire is mana, resource, channel, channelTick, channelTotal. The two
         * floats are fixed at 4 bytes each. For a 100-tick channel at tick 40, both tick counts
         * fit in one varint byte each, so the payload is 8 float bytes, the channel string and 2
         * bytes.
         */
        public static final StreamCodec<ByteBuf, Status> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, Status::mana,
                ByteBufCodecs.FLOAT, Status::resource,
                ByteBufCodecs.STRING_UTF8, Status::channel,
                ByteBufCodecs.VAR_INT, Status::channelTick,
                ByteBufCodecs.VAR_INT, Status::channelTotal,
                Status::new);

        @Override
        public Type<Status> type() {
            return TYPE;
        }
    }

    /** Răcirea rămasă pentru o abilitate. */
    public record Cooldown(String ability, int ticks) implements CustomPacketPayload {
        public static final Type<Cooldown> TYPE = typeOf("cooldown");
        /**
         * The ability name comes first, then the remaining ticks as a varint. For example, 200
         * ticks needs two bytes, because varint uses one byte only up to 127.
         */
        public static final StreamCodec<ByteBuf, Cooldown> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Cooldown::ability,
                ByteBufCodecs.VAR_INT, Cooldown::ticks,
                Cooldown::new);

        @Override
        public Type<Cooldown> type() {
            return TYPE;
        }
    }

    /**
     * Eveniment de progresie: kind + cheie + o valoare contextuală.
     */
    public record Notice(int kind, String key, int value) implements CustomPacketPayload {
        /**
         * These six constants name the values carried in kind. The codec itself sends any int and
         * does not check that kind is one of them.
         */
        public static final int LEVEL_UP = 0;
        public static final int MASTERY_UP = 1;
        public static final int ABILITY_UNLOCKED = 2;
        public static final int DENIED = 3;
        public static final int QUEST_DONE = 4;
        public static final int HINT = 5;

        public static final Type<Notice> TYPE = typeOf("notice");
        /**
         * Written as kind, key, value; key is text and the two ints are varints.
         */
        public static final StreamCodec<ByteBuf, Notice> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Notice::kind,
                ByteBufCodecs.STRING_UTF8, Notice::key,
                ByteBufCodecs.VAR_INT, Notice::value,
                Notice::new);

        @Override
        public Type<Notice> type() {
            return TYPE;
        }
    }

    /** Starea formei active: ticks rămași / durata totală. */
    public record Form(int ticks, int total) implements CustomPacketPayload {
        public static final Type<Form> TYPE = typeOf("form");
        /**
         * Two varints, remaining ticks and then the total. A form of 600 ticks with 150 left
         * encodes as two bytes for each value.
         */
        public static final StreamCodec<ByteBuf, Form> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Form::ticks,
                ByteBufCodecs.VAR_INT, Form::total,
                Form::new);

        @Override
        public Type<Form> type() {
            return TYPE;
        }
    }

    /** Redă o animație pe entitatea cu id-ul dat. */
    public record PlayAnim(int entity, String anim) implements CustomPacketPayload {
        public static final Type<PlayAnim> TYPE = typeOf("play_anim");
        /**
         * The entity id travels as a varint before the animation name. The codec does not check
         * that the id refers to an existing entity.
         */
        public static final StreamCodec<ByteBuf, PlayAnim> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PlayAnim::entity,
                ByteBufCodecs.STRING_UTF8, PlayAnim::anim,
                PlayAnim::new);

        @Override
        public Type<PlayAnim> type() {
            return TYPE;
        }
    }

    /** Starea unei bestii pe client. */
    public record BeastState(int entity, int state) implements CustomPacketPayload {
        public static final Type<BeastState> TYPE = typeOf("beast_state");
        /**
         * Two varints, the entity id and then its state number, so a small id and a small state
         * fit in two bytes.
         */
        public static final StreamCodec<ByteBuf, BeastState> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, BeastState::entity,
                ByteBufCodecs.VAR_INT, BeastState::state,
                BeastState::new);

        @Override
        public Type<BeastState> type() {
            return TYPE;
        }
    }

    /**
     * Cinematică atașată de o entitate: orbită cameră, intro, banner de fază
     * sau trecere de rebirth.
     */
    public record Cinematic(int entity, int kind, int duration, String title, String subtitle,
            float yawOff, float height, float dist)
            implements CustomPacketPayload {
        /**
         * The four constants name the values of kind; the codec accepts any int.
         */
        public static final int ORBIT = 0;
        public static final int INTRO = 1;
        public static final int PHASE = 2;
        public static final int REBIRTH = 3;
        public static final Type<Cinematic> TYPE = typeOf("cinematic");
        /**
         * Hand-written codec for the record's eight fields: three varints, two strings, then three
         * floats.
         */
        public static final StreamCodec<ByteBuf, Cinematic> CODEC = new StreamCodec<>() {
            @Override
            public Cinematic decode(ByteBuf b) {
                // Java evaluates constructor arguments left to right, so this single expression
                // reads the buffer in field order. Reordering the arguments would shift every
                // later read.
                return new Cinematic(ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.STRING_UTF8.decode(b),
                        ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.FLOAT.decode(b),
                        ByteBufCodecs.FLOAT.decode(b), ByteBufCodecs.FLOAT.decode(b));
            }

            @Override
            public void encode(ByteBuf b, Cinematic c) {
                // The write order here must stay identical to the read order in decode, or the
                // other side misparses everything from the first mismatched field on.
                ByteBufCodecs.VAR_INT.encode(b, c.entity());
                ByteBufCodecs.VAR_INT.encode(b, c.kind());
                ByteBufCodecs.VAR_INT.encode(b, c.duration());
                ByteBufCodecs.STRING_UTF8.encode(b, c.title());
                ByteBufCodecs.STRING_UTF8.encode(b, c.subtitle());
                // The three floats go last, at 4 bytes each, so they add a fixed 12 bytes after
                // the variable-length strings.
                ByteBufCodecs.FLOAT.encode(b, c.yawOff());
                ByteBufCodecs.FLOAT.encode(b, c.height());
                ByteBufCodecs.FLOAT.encode(b, c.dist());
            }
        };

        @Override
        public Type<Cinematic> type() {
            return TYPE;
        }
    }

    /** Efect de lovitură: poziția, direcția (yaw), mărimea, culoarea și dacă e grea. */
    public record HitFx(float x, float y, float z, float yaw, float size, int color, boolean heavy)
            implements CustomPacketPayload {
        /**
         * Identified on the wire by "hit_fx".
         */
        public static final Type<HitFx> TYPE = typeOf("hit_fx");
        /**
         * Hand-written codec for seven fields: five floats, the colour as a fixed four-byte int
         * (an ARGB value with alpha is negative, which a varint would spend five bytes on), then
         * heavy. Decode reads in the same order encode writes.
         */
        public static final StreamCodec<ByteBuf, HitFx> CODEC = new StreamCodec<>() {
            @Override
            public HitFx decode(ByteBuf b) {
                // Left-to-right argument evaluation makes this read x, y, z, yaw, size, colour,
                // heavy in order. The payload is always 5×4 + 4 + 1 = 25 bytes.
                return new HitFx(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readInt(), b.readBoolean());
            }

            @Override
            public void encode(ByteBuf b, HitFx c) {
                // The ByteBuf write methods return the buffer, which is what lets these writes
                // chain in one statement.
                b.writeFloat(c.x()).writeFloat(c.y()).writeFloat(c.z()).writeFloat(c.yaw()).writeFloat(c.size())
                        .writeInt(c.color()).writeBoolean(c.heavy());
            }
        };

        @Override
        public Type<HitFx> type() {
            return TYPE;
        }
    }

    /** Efect de ecran: kind 0 tremur, 1 flash. */
    public record ScreenFx(int kind, float strength, int duration) implements CustomPacketPayload {
        /**
         * These name the values of kind; any other int is still encoded and decoded unchanged.
         */
        public static final int SHAKE = 0;
        public static final int FLASH = 1;
        public static final Type<ScreenFx> TYPE = typeOf("screen_fx");
        /**
         * kind and duration are varints and strength is a 4-byte float; for example, a shake of 10
         * ticks encodes as 1 + 4 + 1 = 6 bytes.
         */
        public static final StreamCodec<ByteBuf, ScreenFx> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScreenFx::kind,
                ByteBufCodecs.FLOAT, ScreenFx::strength,
                ByteBufCodecs.VAR_INT, ScreenFx::duration,
                ScreenFx::new);

        @Override
        public Type<ScreenFx> type() {
            return TYPE;
        }
    }

    /** Linie rostită de entitatea cu id-ul dat, identificată prin cheie. */
    public record VoiceLine(int entity, String key) implements CustomPacketPayload {
        /**
         * Carries the entity id as a varint, then the key string that identifies the line.
         */
        public static final Type<VoiceLine> TYPE = typeOf("voice_line");
        public static final StreamCodec<ByteBuf, VoiceLine> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VoiceLine::entity,
                ByteBufCodecs.STRING_UTF8, VoiceLine::key,
                VoiceLine::new);

        @Override
        public Type<VoiceLine> type() {
            return TYPE;
        }
    }

    /**
     * Shared by DuelChallenge and DuelAnswer. list(Duels.MAX_STAKE) caps the count, so a list of
     * more than nine slots fails to encode or decode instead of being built. Each slot is a varint.
     */
    private static final StreamCodec<ByteBuf, List<Integer>> SLOTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(Duels.MAX_STAKE));

    /** Provocare la duel: ținta, regulile și sloturile alese. */
    public record DuelChallenge(UUID target, DuelRules rules, List<Integer> slots)
            implements CustomPacketPayload {
        /**
         * Identified on the wire by "duel_challenge".
         */
        public static final Type<DuelChallenge> TYPE = typeOf("duel_challenge");
        /**
         * Written as target, rules, slots. UUIDUtil.STREAM_CODEC sends the UUID as two longs (16
         * bytes), and DuelRules.CODEC must itself work on a plain ByteBuf for this to compile.
         */
        public static final StreamCodec<ByteBuf, DuelChallenge> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DuelChallenge::target,
                DuelRules.CODEC, DuelChallenge::rules,
                SLOTS, DuelChallenge::slots,
                DuelChallenge::new);

        @Override
        public Type<DuelChallenge> type() {
            return TYPE;
        }
    }

    /** Răspunsul la invitația din `from`. */
    public record DuelAnswer(UUID from, boolean accept, List<Integer> slots)
            implements CustomPacketPayload {
        public static final Type<DuelAnswer> TYPE = typeOf("duel_answer");
        /**
         * Uses the same capped SLOTS codec as DuelChallenge, after a 16-byte UUID and a one-byte
         * accept flag.
         */
        public static final StreamCodec<ByteBuf, DuelAnswer> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DuelAnswer::from,
                ByteBufCodecs.BOOL, DuelAnswer::accept,
                SLOTS, DuelAnswer::slots,
                DuelAnswer::new);

        @Override
        public Type<DuelAnswer> type() {
            return TYPE;
        }
    }

    /** Renunțare la duel. */
    public record DuelForfeit(boolean sure) implements CustomPacketPayload {
        /**
         * One boolean byte, the payload's only field.
         */
        public static final Type<DuelForfeit> TYPE = typeOf("duel_forfeit");
        public static final StreamCodec<ByteBuf, DuelForfeit> CODEC =
                ByteBufCodecs.BOOL.map(DuelForfeit::new, DuelForfeit::sure);

        @Override
        public Type<DuelForfeit> type() {
            return TYPE;
        }
    }

    /** Invitație la duel: expeditor, nume, reguli, miză, secunde rămase. */
    public record DuelInvite(UUID from, String name, DuelRules rules,
            List<ItemStack> stake, int seconds, boolean open) implements CustomPacketPayload {
        /**
         * Identified on the wire by "duel_invite".
         */
        public static final Type<DuelInvite> TYPE = typeOf("duel_invite");
        /**
         * The only codec here typed on RegistryFriendlyByteBuf, because
         * ItemStack.OPTIONAL_LIST_STREAM_CODEC needs registry access to write items. It therefore
         * cannot be used with a plain ByteBuf. The OPTIONAL list codec also accepts empty stacks
         * in the stake.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DuelInvite> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DuelInvite::from,
                ByteBufCodecs.STRING_UTF8, DuelInvite::name,
                DuelRules.CODEC, DuelInvite::rules,
                ItemStack.OPTIONAL_LIST_STREAM_CODEC, DuelInvite::stake,
                ByteBufCodecs.VAR_INT, DuelInvite::seconds,
                ByteBufCodecs.BOOL, DuelInvite::open,
                DuelInvite::new);

        @Override
        public Type<DuelInvite> type() {
            return TYPE;
        }
    }

    /** Deschide duelul cu ținta dată. */
    public record OpenDuel(UUID target) implements CustomPacketPayload {
        public static final Type<OpenDuel> TYPE = typeOf("open_duel");
        /**
         * Just the 16-byte target UUID.
         */
        public static final StreamCodec<ByteBuf, OpenDuel> CODEC =
                UUIDUtil.STREAM_CODEC.map(OpenDuel::new, OpenDuel::target);

        @Override
        public Type<OpenDuel> type() {
            return TYPE;
        }
    }

    /**
     * HUD-ul duelului: faza, adversarul, runda, scorul, timpul și centrul+raza arenei.
     */
    public record DuelHud(int phase, int opponent, int round, int rounds,
            int mine, int theirs, int ticks, float cx, float cz, int radius) implements CustomPacketPayload {
        /**
         * A ready-made value with opponent -1 and everything else zero. A varint -1 takes five
         * bytes, so NONE encodes as 11 varint bytes plus 8 float bytes plus 1 radius byte, 20
         * bytes in total.
         */
        public static final DuelHud NONE = new DuelHud(0, -1, 0, 0, 0, 0, 0, 0f, 0f, 0);
        public static final Type<DuelHud> TYPE = typeOf("duel_hud");
        /**
         * StreamCodec.of takes the encoder first and the decoder second. Both must list the ten
         * fields in the same order.
         */
        public static final StreamCodec<ByteBuf, DuelHud> CODEC = StreamCodec.of(
                (buf, v) -> {
                    // The record's components are read directly inside the record's own body, so
                    // this is equivalent to calling the accessors.
                    ByteBufCodecs.VAR_INT.encode(buf, v.phase);
                    ByteBufCodecs.VAR_INT.encode(buf, v.opponent);
                    ByteBufCodecs.VAR_INT.encode(buf, v.round);
                    ByteBufCodecs.VAR_INT.encode(buf, v.rounds);
                    ByteBufCodecs.VAR_INT.encode(buf, v.mine);
                    ByteBufCodecs.VAR_INT.encode(buf, v.theirs);
                    ByteBufCodecs.VAR_INT.encode(buf, v.ticks);
                    // cx and cz are written raw with writeFloat, and the decoder below reads them
                    // with readFloat, which keeps them 4 bytes each at positions eight and nine.
                    buf.writeFloat(v.cx);
                    buf.writeFloat(v.cz);
                    // radius is written last and read last; adding a field anywhere means changing
                    // both lambdas at the same position.
                    ByteBufCodecs.VAR_INT.encode(buf, v.radius);
                },
                buf -> new DuelHud(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        buf.readFloat(),
                        buf.readFloat(),
                        ByteBufCodecs.VAR_INT.decode(buf)));

        @Override
        public Type<DuelHud> type() {
            return TYPE;
        }
    }

    /** Lista zonelor de timp. */
    public record TimeZones(List<Float> zones) implements CustomPacketPayload {
        public static final Type<TimeZones> TYPE = typeOf("time_zones");
        /**
         * list() with no argument has no small cap on the count. The list is written as a varint
         * count followed by 4 bytes per float, so three zones take 1 + 12 = 13 bytes.
         */
        public static final StreamCodec<ByteBuf, TimeZones> CODEC =
                ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()).map(TimeZones::new, TimeZones::zones);

        @Override
        public Type<TimeZones> type() {
            return TYPE;
        }
    }

    /** Starea cățărării. */
    public record ClimbState(int state) implements CustomPacketPayload {
        public static final Type<ClimbState> TYPE = typeOf("climb_state");
        /**
         * A single varint holds the state number; the codec does not check it against a range.
         */
        public static final StreamCodec<ByteBuf, ClimbState> CODEC =
                ByteBufCodecs.VAR_INT.map(ClimbState::new, ClimbState::state);

        @Override
        public Type<ClimbState> type() {
            return TYPE;
        }
    }

    /**
     * Un raid a pornit: numele boss-ului și membrii party-ului.
     */
    public record RaidStart(String boss, List<UUID> party) implements CustomPacketPayload {
        public static final Type<RaidStart> TYPE = typeOf("raid_start");
        /**
         * list(8) limits the party to eight UUIDs. A ninth fails to encode, and a longer incoming
         * list fails to decode. At most, the party part takes 1 + 8×16 = 129 bytes after the boss
         * name.
         */
        public static final StreamCodec<ByteBuf, RaidStart> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RaidStart::boss,
                UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(8)), RaidStart::party,
                RaidStart::new);

        @Override
        public Type<RaidStart> type() {
            return TYPE;
        }
    }

    /** Restaurează abilitatea dată. */
    public record RestoreAbility(String ability) implements CustomPacketPayload {
        public static final Type<RestoreAbility> TYPE = typeOf("restore_ability");
        /**
         * Carries only the ability name; like the other string payloads, it is limited by
         * STRING_UTF8's default maximum length.
         */
        public static final StreamCodec<ByteBuf, RestoreAbility> CODEC =
                ByteBufCodecs.STRING_UTF8.map(RestoreAbility::new, RestoreAbility::ability);

        @Override
        public Type<RestoreAbility> type() {
            return TYPE;
        }
    }

    /** Valoarea unui levier true-shadow, după cheie. */
    public record TrueShadowLever(String key, float value) implements CustomPacketPayload {
        /**
         * The path "ts_lever" differs from the record name, and only the path matters on the wire.
         */
        public static final Type<TrueShadowLever> TYPE = typeOf("ts_lever");
        /**
         * The key string first, then the value as a 4-byte float.
         */
        public static final StreamCodec<ByteBuf, TrueShadowLever> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, TrueShadowLever::key,
                ByteBufCodecs.FLOAT, TrueShadowLever::value,
                TrueShadowLever::new);

        @Override
        public Type<TrueShadowLever> type() {
            return TYPE;
        }
    }

    /** Ancora firelor și lungimea lor. */
    public record WireAnchor(float x, float y, float z, float length) implements CustomPacketPayload {
        public static final Type<WireAnchor> TYPE = typeOf("wire_anchor");
        /**
         * Four fixed floats, so the payload is always 16 bytes.
         */
        public static final StreamCodec<ByteBuf, WireAnchor> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, WireAnchor::x,
                ByteBufCodecs.FLOAT, WireAnchor::y,
                ByteBufCodecs.FLOAT, WireAnchor::z,
                ByteBufCodecs.FLOAT, WireAnchor::length,
                WireAnchor::new);

        @Override
        public Type<WireAnchor> type() {
            return TYPE;
        }
    }

    /** Blocare în combo: tipul, durata în ticks și burst. */
    public record ComboLock(int kind, int ticks, boolean burst) implements CustomPacketPayload {
        public static final Type<ComboLock> TYPE = typeOf("combo_lock");
        /**
         * Two varints then a boolean. For example, kind 1 for 40 ticks with burst on encodes as 1
         * + 1 + 1 = 3 bytes.
         */
        public static final StreamCodec<ByteBuf, ComboLock> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ComboLock::kind,
                ByteBufCodecs.VAR_INT, ComboLock::ticks,
                ByteBufCodecs.BOOL, ComboLock::burst,
                ComboLock::new);

        @Override
        public Type<ComboLock> type() {
            return TYPE;
        }
    }

    /** HUD combo (count/rank) + eveniment (hit/launch/slam/drop/end). */
    public record ComboHud(int count, int rank, int event, int juggled, int window, int air) implements CustomPacketPayload {
        /** Event: 0 hit, 1 launch, 2 slam, 3 drop, 4 end. */
        public static final int HIT = 0, LAUNCH = 1, SLAM = 2, DROPPED = 3, ENDED = 4;

        public static final Type<ComboHud> TYPE = typeOf("combo_hud");
        /**
         * Every field is a varint except juggled, which ByteBufCodecs.INT writes as a fixed 4-byte
         * int. Changing its codec on one side only would misalign window and air on the other.
         */
        public static final StreamCodec<ByteBuf, ComboHud> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ComboHud::count,
                ByteBufCodecs.VAR_INT, ComboHud::rank,
                ByteBufCodecs.VAR_INT, ComboHud::event,
                ByteBufCodecs.INT, ComboHud::juggled,
                ByteBufCodecs.VAR_INT, ComboHud::window,
                ByteBufCodecs.VAR_INT, ComboHud::air,
                ComboHud::new);

        @Override
        public Type<ComboHud> type() {
            return TYPE;
        }
    }

    /** Cameră de trailer: yaw/pitch/distanță de la început la sfârșit, pe ticks. Flags: 1 relative, 2 hud ascuns, 4 la mob, 8 oprire. */
    public record TrailerCam(float yaw0, float yaw1, float pitch0, float pitch1, float dist0, float dist1,
            int ticks, int flags) implements CustomPacketPayload {
        /**
         * Single-bit flags that combine with OR. For example, RELATIVE | HIDE_HUD is 3, and all
         * four together are 15, which still fits in one varint byte.
         */
        public static final int RELATIVE = 1, HIDE_HUD = 2, AT_MOB = 4, OFF = 8;

        public static final Type<TrailerCam> TYPE = typeOf("trailer_cam");
        /**
         * Hand-written codec: six raw 4-byte floats, then ticks and flags as varints.
         */
        public static final StreamCodec<ByteBuf, TrailerCam> CODEC = new StreamCodec<>() {
            @Override
            public TrailerCam decode(ByteBuf b) {
                // The arguments evaluate left to right, so the reads follow the same order the
                // encoder writes.
                return new TrailerCam(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readFloat(), b.readFloat(),
                        ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b));
            }

            @Override
            public void encode(ByteBuf b, TrailerCam c) {
                // With ticks under 128 and flags under 128, the whole payload is 24 + 1 + 1 = 26
                // bytes.
                b.writeFloat(c.yaw0()).writeFloat(c.yaw1()).writeFloat(c.pitch0()).writeFloat(c.pitch1())
                        .writeFloat(c.dist0()).writeFloat(c.dist1());
                // ticks and flags are written after the floats, in the same order decode reads
                // them back.
                ByteBufCodecs.VAR_INT.encode(b, c.ticks());
                ByteBufCodecs.VAR_INT.encode(b, c.flags());
            }
        };

        @Override
        public Type<TrailerCam> type() {
            // Returns TrailerCam's own TYPE, which the network layer uses to pick this record's
            // codec.
            return TYPE;
        }
    }
}
