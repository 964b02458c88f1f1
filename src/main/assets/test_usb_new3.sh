# Model 9 box: "1" loads the USB adapter's driver (8821cu.ko, staged by the app) in place of the
# box's own sprdwl_ng.ko, keeping the stock module as sprdwl_ng_BAK.ko (taken only once);
# "0" puts the stock module back and removes sprdwl_ng_BAK.ko.
M=/system/vendor/modules
if [ "$1" = 1 ]; then
  [ -f $M/sprdwl_ng_BAK.ko ] || cp $M/sprdwl_ng.ko $M/sprdwl_ng_BAK.ko || exit 1
  cp $M/8821cu.ko $M/sprdwl_ng.ko
elif [ "$1" = 0 ] && [ -f $M/sprdwl_ng_BAK.ko ]; then
  cp $M/sprdwl_ng_BAK.ko $M/sprdwl_ng.ko && rm $M/sprdwl_ng_BAK.ko
fi
