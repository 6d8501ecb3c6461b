#!/bin/sh
# Stand-in for the Go engine binary libkatago.so, a whole engine that no registry serves.
# The host's part copies it into nativeLibraryDir as libkatago.so, with its run bit set.
# Called as the engine classes call it: gtp -model NET -config CFG. It speaks enough GTP for
# the app: its genmove plays the first vertex still empty on its board, it does not think.

while [ $# -gt 0 ]; do
    case $1 in
        -model) net=$2; shift ;;
        -config) cfg=$2; shift ;;
    esac
    shift
done
for file in "$net" "$cfg"; do
    if [ ! -s "$file" ]; then
        echo "Could not read file '$file': missing or empty" >&2
        exit 1
    fi
done
echo "KataGo v1.0 (stand-in)" >&2
echo "GTP ready, beginning main protocol loop" >&2

size=19
board=" "
reply() {
    printf '%s\n\n' "$*"
}

while read -r command arg1 arg2; do
    case $command in
        name) reply "= KataGo" ;;
        version) reply "= 1.0" ;;
        protocol_version) reply "= 2" ;;
        boardsize) size=$arg1; board=" "; reply "=" ;;
        clear_board) board=" "; reply "=" ;;
        komi) reply "=" ;;
        play)
            vertex=$(echo "$arg2" | tr a-z A-Z)
            [ "$vertex" = PASS ] || board="$board$vertex "
            reply "=" ;;
        genmove)
            move=pass
            for column in $(echo ABCDEFGHJKLMNOPQRSTUVWXYZ | cut -c1-"$size" | sed 's/./& /g'); do
                row=1
                while [ "$row" -le "$size" ] && [ "$move" = pass ]; do
                    case $board in
                        *" $column$row "*) ;;
                        *) move=$column$row ;;
                    esac
                    row=$((row + 1))
                done
                [ "$move" = pass ] || break
            done
            [ "$move" = pass ] || board="$board$move "
            reply "= $move" ;;
        quit) reply "="; exit 0 ;;
        *) reply "? unknown command" ;;
    esac
done
