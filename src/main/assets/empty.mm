<map version="1.0.1">
<node CREATED="$timestamp" ID="ID_$timestamp" MODIFIED="$timestamp" TEXT="$name">
</node>
</map>
