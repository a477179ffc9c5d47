// Host stand-in: Minecraft's LevelAccessor (the level view given to spawn rules and block code).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean isMoving);
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter);
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box);
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);
    Difficulty getDifficulty();
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    RandomSource getRandom();
    RegistryAccess registryAccess();
    @Nullable MinecraftServer getServer();
    boolean isClientSide();
    long getGameTime();
    long getDayTime();
}
